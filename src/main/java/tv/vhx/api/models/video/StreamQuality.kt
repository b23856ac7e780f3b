package tv.vhx.api.models.video

/** A cap on the played stream's height and bitrate. */
enum class StreamQuality(val maxVideoHeight: Int, val maxBitrate: Int) {
    AUTO(Int.MAX_VALUE, Int.MAX_VALUE),
    HD(1080, 8_000_000),
    SD(480, 1_500_000)
}
