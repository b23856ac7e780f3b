/*
 * Describes one load of a paged list: running, succeeded, or failed with an optional message and
 * cause. LOADED and LOADING are shared instances.
 */
package tv.vhx.util

/** The loading state of a paged list. */
data class NetworkState(val status: Status, val message: String? = null, val throwable: Throwable? = null) {

    enum class Status { RUNNING, SUCCESS, FAILED }

    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)

        fun error(message: String?, throwable: Throwable?) = NetworkState(Status.FAILED, message, throwable)
    }
}
