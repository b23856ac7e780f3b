/*
 * Content comparison for videos that adds live status, schedule, live event id and thumbnails to
 * the base check.
 */
package tv.vhx.util.diff

import com.valrebex.player.ott.models.video.OttVideo

object VideoItemCallback : GenericItemCallback<OttVideo>() {

    override fun areContentsTheSame(oldItem: OttVideo, newItem: OttVideo): Boolean {
        // A new item flagged as a live video never matches, so such entries are rebound on every
        // diff.
        return super.areContentsTheSame(oldItem, newItem) && !newItem.isLiveVideo &&
                oldItem.liveStatus == newItem.liveStatus &&
                oldItem.scheduledAt == newItem.scheduledAt &&
                oldItem.liveEventId == newItem.liveEventId &&
                oldItem.thumbnails == newItem.thumbnails
    }
}
