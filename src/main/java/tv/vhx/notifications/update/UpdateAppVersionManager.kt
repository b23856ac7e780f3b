package tv.vhx.notifications.update

/** Asks for a newer app version; no store can be asked here, so it goes on to show the notification row. */
object UpdateAppVersionManager {
    fun checkUpdateAvailableAndThen(block: () -> Unit) = block()
}
