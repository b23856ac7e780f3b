package tv.vhx.util.download

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.text.SubtitleDecoderException
import com.google.android.exoplayer2.util.MimeTypes

/** Whether the error, or one of its causes, comes from decoding or rendering a subtitle track. */
val Throwable.isSubtitlesRelated: Boolean
    get() = this is SubtitleDecoderException ||
        (this is ExoPlaybackException && MimeTypes.isText(rendererFormat?.sampleMimeType)) ||
        cause?.takeIf { it !== this }?.isSubtitlesRelated == true
