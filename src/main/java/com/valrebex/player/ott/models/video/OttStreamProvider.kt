package com.valrebex.player.ott.models.video

/** Gives the stream of a video through [fetcher], which the OTT API client sets. */
open class OttStreamProvider(val videoId: Long) {
    open val stream: OttStream
        get() = fetcher(videoId, forceSdQuality)

    companion object {
        @JvmStatic
        var forceSdQuality = false

        lateinit var fetcher: (videoId: Long, sdOnly: Boolean) -> OttStream
    }
}
