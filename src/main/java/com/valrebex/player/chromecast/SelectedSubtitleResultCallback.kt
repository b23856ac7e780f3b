package com.valrebex.player.chromecast

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/** Ends a text track change on the receiver and styles the newly shown track. */
internal class SelectedSubtitleResultCallback(
    private val castManager: CastManager,
    private val remoteMediaClient: RemoteMediaClient
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        castManager.updatingTextTracks = false
        castManager.logEvent("Selected text track with success: " + result.status.isSuccess)
        if (result.status.isSuccess) castManager.setupTextTrackStyle(remoteMediaClient)
    }
}
