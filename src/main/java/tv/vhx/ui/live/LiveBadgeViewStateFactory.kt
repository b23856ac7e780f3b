/*
 * Turns live stream info into a badge state: the status picks which State constructor to call, and
 * the description is passed only when asked for.
 */
package tv.vhx.ui.live

import com.valrebex.player.ott.models.video.LiveStatus
import tv.vhx.api.models.live.LiveInfo

object LiveBadgeViewStateFactory {

    fun fromLiveInfo(liveInfo: LiveInfo, showDescription: Boolean): LiveBadgeView.State {
        val stateConstructor = when (liveInfo.status) {
            // A missing status is treated like pending, preview or disconnected and shows as
            // upcoming.
            null, LiveStatus.PENDING, LiveStatus.PREVIEW, LiveStatus.DISCONNECTED -> LiveBadgeView.State::Upcoming
            LiveStatus.ENDED -> LiveBadgeView.State::Offline
            LiveStatus.STARTED -> LiveBadgeView.State::Live
        }
        val description = when (showDescription) {
            true -> liveInfo.description
            false -> ""
        }
        return stateConstructor(description)
    }
}
