/*
 * Immutable description of one video to play, created through PlaybackInfo.Builder. The builder
 * can start from defaults, from an existing PlaybackInfo to copy and adjust, from an OttVideo, or
 * from an offline video. For an offline video the stream provider is cleared and a local URI is
 * set. getCastCustomMap flattens the same data into a map of strings, numbers and flags, with text
 * tracks as one JSON string.
 */
package com.valrebex.player.core

import android.net.Uri
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.video.OfflineVideo

/** What the player needs to load a video: its stream, text tracks, titles and start position. */
data class PlaybackInfo(
    val streamProvider: OttStreamProvider?,
    val hlsUri: Uri?,
    val videoId: Long,
    val videoTitle: String?,
    val videoDescription: String?,
    val videoDuration: Duration,
    val videoThumbnail: String?,
    val accentColor: String?,
    val textTracks: List<TextTrack>,
    val isLive: Boolean,
    val isTrailer: Boolean,
    val initialTime: Long,
    val playWhenReady: Boolean,
    val extras: Map<String, Any>
) {
    /**
     * Null text fields become empty strings, so the map holds no null values. Duration is taken
     * from Duration.seconds.
     */
    fun getCastCustomMap(): Map<String, Any> = mapOf(
        "videoID" to videoId,
        "title" to videoTitle.orEmpty(),
        "description" to videoDescription.orEmpty(),
        "duration" to videoDuration.seconds,
        "img" to videoThumbnail.orEmpty(),
        "color" to accentColor.orEmpty(),
        "isLive" to isLive,
        "subtitles" to Gson().toJson(textTracks)
    )

    /**
     * Both constructor arguments default to null, and build() does not check that either is set.
     */
    class Builder(private var streamProvider: OttStreamProvider? = null, private var hlsUri: Uri? = null) {
        private var videoId = 0L
        private var videoTitle: String? = null
        private var videoDescription: String? = null
        private var videoDuration = Duration.UNKNOWN
        private var videoThumbnail: String? = null
        private var accentColor: String? = null
        private var textTracks: List<TextTrack> = emptyList()
        private var isLive = false
        private var isTrailer = false
        private var initialTime = 0L
        // Stays true unless setPlayWhenReady(false) is called.
        private var playWhenReady = true
        private var extras: Map<String, Any> = emptyMap()

        // Copies every field, so build() on an unchanged copy gives an equal PlaybackInfo. The
        // textTracks list and extras map are the same references as in the source.
        constructor(info: PlaybackInfo) : this(info.streamProvider, info.hlsUri) {
            videoId = info.videoId
            videoTitle = info.videoTitle
            videoDescription = info.videoDescription
            videoDuration = info.videoDuration
            videoThumbnail = info.videoThumbnail
            accentColor = info.accentColor
            textTracks = info.textTracks
            isLive = info.isLive
            isTrailer = info.isTrailer
            initialTime = info.initialTime
            playWhenReady = info.playWhenReady
            extras = info.extras
        }

        fun setHlsUri(uri: Uri) = apply { hlsUri = uri }
        fun setVideoId(id: Long) = apply { videoId = id }
        // setId, setDuration, setThumbnailUri and setSubtitles forward to the video-prefixed
        // setters.
        fun setId(id: Long) = setVideoId(id)
        fun setVideoTitle(title: String?) = apply { videoTitle = title }
        fun setVideoDescription(description: String?) = apply { videoDescription = description }
        fun setVideoDuration(duration: Duration) = apply { videoDuration = duration }
        // Passes millis / 1000 to Duration, truncating, e.g. 90500 passes 90.
        fun setDuration(millis: Long) = setVideoDuration(Duration(millis / 1000))
        fun setVideoThumbnail(url: String?) = apply { videoThumbnail = url }
        fun setThumbnailUri(uri: Uri?) = setVideoThumbnail(uri?.toString())
        fun setAccentColor(color: String?) = apply { accentColor = color }
        fun setTextTracks(tracks: List<TextTrack>) = apply { textTracks = tracks }
        fun setSubtitles(tracks: List<TextTrack>) = setTextTracks(tracks)
        fun setIsLive(live: Boolean) = apply { isLive = live }
        fun setIsTrailer(trailer: Boolean) = apply { isTrailer = trailer }
        fun setInitialTime(millis: Long) = apply { initialTime = millis }
        fun setPlayWhenReady(play: Boolean) = apply { playWhenReady = play }
        // Merges rather than replaces: later keys win, e.g. {a=1} then {a=2, b=3} gives {a=2,
        // b=3}.
        fun setExtras(map: Map<String, Any>) = apply { extras = extras + map }

        fun build() = PlaybackInfo(
            streamProvider, hlsUri, videoId, videoTitle, videoDescription, videoDuration, videoThumbnail,
            accentColor, textTracks, isLive, isTrailer, initialTime, playWhenReady, extras
        )

        companion object {
            // The stream provider is built from the video id, and a missing duration becomes
            // Duration.UNKNOWN. The thumbnail is the medium 16:9 image, or null when any step is
            // absent.
            fun fromOttVideo(video: OttVideo): Builder = Builder(OttStreamProvider(video.id))
                .setVideoId(video.id)
                .setVideoTitle(video.title)
                .setVideoDescription(video.description)
                .setVideoDuration(video.duration ?: Duration.UNKNOWN)
                .setVideoThumbnail(video.thumbnails?.video16x9?.medium)
                .setIsLive(video.isLiveVideo)

            // Starts from the OTT fields, then clears the stream provider. hlsUri is set to the
            // download request's URI, else the parsed local URL, else null.
            fun fromOfflineVideo(video: OfflineVideo): Builder = fromOttVideo(video).apply {
                streamProvider = null
                hlsUri = video.download?.request?.uri ?: video.localUrl?.let { Uri.parse(it) }
            }
        }
    }
}
