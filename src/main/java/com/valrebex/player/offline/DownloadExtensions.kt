package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

val Download.completed: Boolean
    get() = state == Download.STATE_COMPLETED

val Download.failed: Boolean
    get() = state == Download.STATE_FAILED

/** All downloads of [downloadManager] by id, the running ones with their current progress. */
fun loadDownloads(downloadManager: DownloadManager): Map<String, Download> {
    val downloads = HashMap<String, Download>()
    downloadManager.downloadIndex.getDownloads().use { cursor ->
        while (cursor.moveToNext()) cursor.download.let { downloads[it.request.id] = it }
    }
    downloadManager.currentDownloads.forEach { downloads[it.request.id] = it }
    return downloads
}

/** Downloads, in every period, the lowest video quality whose bitrate is at least [minBitrate]. */
fun DownloadHelper.updateTrackSelectionParams(context: Context, minBitrate: Int) {
    val parameters = DownloadHelper.getDefaultTrackSelectorParameters(context).buildUpon()
        .setMinVideoBitrate(minBitrate)
        .setForceLowestBitrate(true)
        .build()
    for (period in 0 until periodCount) replaceTrackSelections(period, parameters)
}

/** Fetches the offline Widevine license of the download's first DRM-protected format from [licenseUrl]. */
fun DownloadHelper.getKeySetId(licenseUrl: String): ByteArray {
    val format = (0 until periodCount).asSequence()
        .flatMap { getTracks(it).groups.asSequence() }
        .flatMap { group -> (0 until group.length).asSequence().map { group.getTrackFormat(it) } }
        .first { it.drmInitData != null }
    val licenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, DefaultHttpDataSource.Factory(), DrmSessionEventListener.EventDispatcher())
    return try {
        licenseHelper.downloadLicense(format)
    } finally {
        licenseHelper.release()
    }
}
