package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.api.OttClient

/** Gives the stream of a video from the OTT API. */
open class OttStreamProvider(val videoId: Long) {
    open val stream: OttStream
        get() = OttClient.instance.getStream(videoId, forceSdQuality).blockingGet()

    companion object {
        @JvmStatic
        var forceSdQuality = false
    }
}
