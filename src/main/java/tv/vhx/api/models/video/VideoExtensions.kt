package tv.vhx.api.models.video

import android.text.format.DateUtils
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.live.LiveEventVideo

/** Duration of a video as `H:MM:SS`/`MM:SS`, or blank for other items and unknown durations. */
fun Item.getFormattedDuration(): String =
    (this as? OttVideo)?.duration?.takeIf { it.seconds > 0 }?.let { DateUtils.formatElapsedTime(it.seconds) }.orEmpty()

/** Duration as `1h 5m` or `5m`. */
fun Duration.getFormattedSuffixed(): String {
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
}

fun OttVideo.getParentName(): String? = when (this) {
    is Video -> parentName
    is OfflineVideo -> parentName
    else -> metadata?.analyticsParentName
}

/** Downloaded share of a legacy download, 0 to 100. */
fun OfflineVideo.getProgress(): Int = if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0

fun OttVideo.getUrlForComments(): String = "videos/$id/comments"

/** True for the current live video of a live event. */
fun OttVideo.isLiveEventLatest(): Boolean = this is LiveEventVideo && isLatestVideo

/** True for a live video that has not ended. */
fun OttVideo.isLiveOrPending(): Boolean = isLiveVideo && liveStatus != LiveStatus.ENDED
