/*
 * Describes one subtitle or caption track as Gson reads it from snake_case API fields.
 * VimeoVideoPlayer turns each track into an ExoPlayer subtitle configuration and uses VTT when
 * sampleMimeType is null.
 */
package com.valrebex.player.core

import com.google.gson.annotations.SerializedName

/** A subtitle or caption track of a video. */
open class TextTrack(
    @SerializedName("id") val id: String,
    @SerializedName("label") val label: String,
    @SerializedName("url") val remoteUrl: String,
    @SerializedName("language") val languageCode: String?,
    @SerializedName("kind") val kind: Type?
) {
    @SerializedName("mime_type")
    var sampleMimeType: String? = null

    /**
     * Only CAPTIONS counts, so a null kind reads as not closed captions.
     */
    val isClosedCaption: Boolean
        get() = kind == Type.CAPTIONS

    enum class Type(val value: String) {
        @SerializedName("subtitles") SUBTITLES("subtitles"),
        @SerializedName("captions") CAPTIONS("captions")
    }

    object MimeType {
        const val VTT = "text/vtt"
        const val SRT = "application/x-subrip"
    }
}
