/*
 * Builds the offline list screen state by joining the stored offline videos with live download
 * status and the download manager's unmet requirements. A manager listener pushes single download
 * changes into downloadsFlow and restarts a polling job that reloads every download once a second
 * while the manager is busy and not paused. The listener is added in init and removed in
 * onCleared. User actions hand off to DLManager and DownloadController.
 */
package tv.vhx.lists.offline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.valrebex.player.offline.loadDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.controllers.DownloadController
import tv.vhx.controllers.UserController
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.offlineContentApi
import tv.vhx.util.download.getContextParent

class OfflineListViewModel(private val downloadManager: DownloadManager) : ViewModel() {

    private val downloadUpdateListener = DownloadUpdateListener()
    private val offlineVideosFlow: Flow<List<OfflineVideo>> = offlineContentApi.getAllAsFlow()
    /**
     * Keyed by download request id, which the state lookup matches against the video id as a
     * string.
     */
    private val downloadsFlow = MutableStateFlow<Map<String, Download>>(emptyMap())
    private val notMetRequirementsFlow = MutableStateFlow(downloadManager.notMetRequirements)
    /**
     * Emits a loading state (true) until all three flows have produced a value. Each video gets
     * its download by id, so video 42 is paired with downloads["42"], or with null if there is no
     * download yet. WhileSubscribed(5000L) keeps the upstream collected for five seconds after the
     * last subscriber leaves.
     */
    val offlineListState =
        combine(
            offlineVideosFlow,
            downloadsFlow,
            notMetRequirementsFlow
        ) { offlineVideos, downloads, notMetRequirements ->
            OfflineListState(
                false,
                offlineVideos.map { video ->
                    OfflineVideoWithDownload(video, downloads[video.id.toString()], notMetRequirements)
                }
            )
        }.stateIn(
            viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = OfflineListState(true)
        )

    /**
     * Holds the one polling loop, so listener events can check whether polling is already running.
     */
    private var downloadProgressUpdateJob: Job? = null

    override fun onCleared() {
        downloadManager.removeListener(downloadUpdateListener)
    }

    private fun startDownloadProgressUpdateJob() {
        // Many listener events call this, and the guard stops a second loop from starting while
        // one is still active.
        if (downloadProgressUpdateJob?.isActive == true) return
        downloadProgressUpdateJob = viewModelScope.launch(Dispatchers.IO) {
            // Loads the full download list at once, then retries the swap until no concurrent
            // update has changed the value in between.
            while (downloadsFlow.compareAndSet(downloadsFlow.value, loadDownloads(downloadManager)).not()) Unit
            // The loop ends when the manager goes idle, downloads are paused or the scope is
            // cancelled. Later listener events start it again.
            while (!downloadManager.isIdle && isActive && !downloadManager.downloadsPaused) {
                delay(1000L)
                while (downloadsFlow.compareAndSet(downloadsFlow.value, loadDownloads(downloadManager)).not()) Unit
            }
        }
    }

    private inner class DownloadUpdateListener : DownloadManager.Listener {
        override fun onInitialized(downloadManager: DownloadManager) {
            startDownloadProgressUpdateJob()
        }

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            startDownloadProgressUpdateJob()
            // Merges the changed download over the current map, so the UI gets this change without
            // waiting for the next poll.
            downloadsFlow.update { it + (download.request.id to download) }
        }

        override fun onDownloadsPausedChanged(
            downloadManager: DownloadManager,
            downloadsPaused: Boolean
        ) {
            // Polling restarts only on resume, because a paused manager makes the loop stop at its
            // next check.
            if (!downloadsPaused) startDownloadProgressUpdateJob()
        }

        override fun onRequirementsStateChanged(
            downloadManager: DownloadManager,
            requirements: Requirements,
            notMetRequirements: Int
        ) {
            while (notMetRequirementsFlow.compareAndSet(notMetRequirementsFlow.value, notMetRequirements).not()) Unit
        }

        override fun onWaitingForRequirementsChanged(
            downloadManager: DownloadManager,
            waitingForRequirements: Boolean
        ) {
            // Reads the bitmask from the manager, because this callback only reports a boolean.
            while (notMetRequirementsFlow.compareAndSet(notMetRequirementsFlow.value, downloadManager.notMetRequirements).not()) Unit
        }
    }

    fun cancelDownload(videoWithDownload: OfflineVideoWithDownload) {
        DLManager.remove(videoWithDownload.video.id)
    }

    fun onDownloadButtonClicked(videoWithDownload: OfflineVideoWithDownload) {
        viewModelScope.launch {
            // A failed lookup gives null, and the download then goes ahead with a null parent id.
            val contextParent = findContextParent(videoWithDownload.video.id)
            try {
                DownloadController().download(videoWithDownload.video, contextParent?.id).await()
            } catch (e: Exception) {
                // Failures are only logged and are not shown in offlineListState.
                debugLog("Download failed", e)
            }
        }
    }

    suspend fun findContextParent(videoId: Long): ContextParent? {
        // Runs the lookup on the IO dispatcher. Any exception it throws comes out at await and is
        // caught below.
        val contextParent = viewModelScope.async(Dispatchers.IO) {
            offlineContentApi.getContextParent(videoId)
        }
        return try {
            contextParent.await()
        } catch (e: Exception) {
            debugLog("Error", e)
            null
        }
    }

    init {
        // Deletes expired purchases each time this ViewModel is created.
        UserController.withPurchasesManager { purchasesManager ->
            viewModelScope.launch {
                try {
                    purchasesManager.deleteExpiredPurchases().await()
                    debugLog("Expired purchases deleted")
                } catch (e: Exception) {
                    debugLog("Failed while deleting expired purchases", e)
                }
            }
        }

        // Added before the first poll, so changes that happen during that load still reach
        // downloadsFlow.
        downloadManager.addListener(downloadUpdateListener)
        startDownloadProgressUpdateJob()
    }

    class Factory(private val downloadManager: DownloadManager) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds an OfflineListViewModel with the given manager, whatever modelClass is
            // asked for.
            return OfflineListViewModel(downloadManager) as T
        }
    }
}
