/*
 * Holds the loading flag and the offline videos the list shows.
 */
package tv.vhx.lists.offline

data class OfflineListState(
    val isLoading: Boolean = false,
    val videos: List<OfflineVideoWithDownload> = emptyList(),
)
