/*
 * Keeps an in-memory map from download request id to the latest Download, seeded from the
 * manager's download index on a background IO coroutine. After that, a listener registered on the
 * DownloadManager keeps the map current. Registered Listeners are told after each change or
 * removal. The map may still be empty just after construction, and finishing the initial load
 * sends no notification.
 */
package com.valrebex.player.offline

import android.util.Log
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class DownloadTracker(downloadManager: DownloadManager) {

  interface Listener {
    fun onDownloadsChanged()
  }

  /**
   * A copy-on-write set lets the callback loops iterate while listeners are added or removed, and
   * adding the same listener twice has no effect.
   */
  private val listeners = CopyOnWriteArraySet<Listener>()
  /**
   * Concurrent because the IO coroutine and the manager callbacks write entries while other
   * callers read them.
   */
  private val downloads = ConcurrentHashMap<String, Download>()
  private val downloadIndex: DownloadIndex = downloadManager.downloadIndex

  init {
    downloadManager.addListener(DownloadManagerListener())
    loadDownloads()
  }

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  /**
   * Queued, in-progress, stopped and completed downloads all count here; only the failed state is
   * excluded.
   */
  fun isDownloaded(mediaId: String): Boolean {
    val download = downloads[mediaId]
    return download != null && download.state != Download.STATE_FAILED
  }

  fun getDownloadRequest(mediaId: String): DownloadRequest? {
    val download = downloads[mediaId]
    return if (download != null && download.state != Download.STATE_FAILED) {
      download.request
    } else null
  }

  fun getDownload(mediaId: String): Download? {
    return downloads[mediaId]
  }

  /**
   * Returns the live concurrent map itself, so callers see later updates and could also modify it.
   */
  fun getDownloads(): Map<String, Download> {
    return downloads
  }

  private fun loadDownloads() {
    // The launch is not tied to any lifecycle and returns at once, so lookups made before it
    // finishes miss stored downloads.
    GlobalScope.launch(Dispatchers.IO) {
      try {
        // `use` closes the cursor even if reading throws.
        downloadIndex.getDownloads().use { loadedDownloads ->
          while (loadedDownloads.moveToNext()) {
            val download = loadedDownloads.download
            downloads[download.request.id] = download
          }
        }
      } catch (e: IOException) {
        Log.w(TAG, "Failed to query downloads", e)
      }
    }
  }

  private inner class DownloadManagerListener : DownloadManager.Listener {
    override fun onDownloadChanged(
      downloadManager: DownloadManager, download: Download, finalException: Exception?
    ) {
      // Overwrites any earlier entry with the same request id, so the map holds only the newest
      // state.
      downloads[download.request.id] = download

      for (listener in listeners) {
        listener.onDownloadsChanged()
      }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
      downloads.remove(download.request.id)

      for (listener in listeners) {
        listener.onDownloadsChanged()
      }
    }
  }

  companion object {
    private const val TAG = "DownloadTracker"
  }
}
