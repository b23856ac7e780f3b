package tv.vhx.api.models.video

import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import tv.vhx.api.client.VimeoOTTApiClient

/** Renews the offline DRM licence of the video, when it has one, and stores the new one. */
fun OfflineVideo.updateLicense() {
    val keySetId = offlineLicenseId ?: return
    val helper = OfflineLicenseHelper.newWidevineInstance(licenseUrl ?: return, DefaultHttpDataSource.Factory(), DrmSessionEventListener.EventDispatcher())
    try {
        val renewed = helper.renewLicense(keySetId)
        val remainingSeconds = helper.getLicenseDurationRemainingSec(renewed).first
        VimeoOTTApiClient.offlineContentApi.updateLicense(id, licenseUrl, System.currentTimeMillis() + remainingSeconds * 1000, renewed)
    } finally {
        helper.release()
    }
}
