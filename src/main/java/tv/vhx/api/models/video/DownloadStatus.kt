package tv.vhx.api.models.video

/** State of a legacy download, with the code the legacy database stored. */
enum class DownloadStatus(val code: Int) {
    QUEUED(1),
    DOWNLOADING(2),
    PAUSED(4),
    COMPLETED(8),
    FAILED(16),
    STOPPED(32);

    companion object {
        fun fromCode(code: Int): DownloadStatus? = values().find { it.code == code }
    }
}
