/*
 * Queries the platform codec list on each call. It reports which of four video codecs the device
 * can decode and the upper width, height and frame rate of the H.264 decoder.
 */
package com.valrebex.player.core

import android.media.MediaCodecList
import android.os.Build
import com.google.android.exoplayer2.util.MimeTypes

/** Reads the video decoding capabilities of the device. */
object CodecHelper {
    private val videoCodecs = mapOf(
        "avc" to MimeTypes.VIDEO_H264,
        "hevc" to MimeTypes.VIDEO_H265,
        "vp9" to MimeTypes.VIDEO_VP9,
        "av1" to MimeTypes.VIDEO_AV1
    )

    data class DeliveryParams(
        val model: String,
        val osVersion: String?,
        val codecs: String,
        val maxWidth: Int?,
        val maxHeight: Int,
        val maxFps: Int
    )

    fun inferDeliveryParams(): DeliveryParams {
        // Encoders are dropped. Each MIME type uses the first decoder listing it, compared
        // case-insensitively.
        val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
        fun decoderFor(mimeType: String) = decoders.firstOrNull { info -> info.supportedTypes.any { it.equals(mimeType, true) } }
        val avc = decoderFor(MimeTypes.VIDEO_H264)?.getCapabilitiesForType(MimeTypes.VIDEO_H264)?.videoCapabilities
        return DeliveryParams(
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            codecs = videoCodecs.filterValues { decoderFor(it) != null }.keys.joinToString(","),
            maxWidth = avc?.supportedWidths?.upper,
            maxHeight = avc?.supportedHeights?.upper ?: 0,
            maxFps = avc?.supportedFrameRates?.upper?.toInt() ?: 0
        )
    }
}
