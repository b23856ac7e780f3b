/*
 * Turns live info into a badge state, passing accessAllowed as showDescription.
 */
package tv.vhx.ui.live

import tv.vhx.api.models.live.LiveInfo

fun LiveInfo.toLiveBadgeViewState(accessAllowed: Boolean): LiveBadgeView.State =
    LiveBadgeViewStateFactory.fromLiveInfo(this, showDescription = accessAllowed)
