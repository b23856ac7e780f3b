package tv.vhx.util.download

/** The quality videos are downloaded in: the lowest stream of at least [minBitrate]. */
enum class DownloadQuality(val minBitrate: Int) {
    SD(0),
    HD(2_500_000)
}
