package tv.vhx.api.analytics

import tv.vhx.ui.item.ContextParent

/** The video last shown in details and its context parent, used to enrich the player's events. */
data class VideoDetailIdSet(val videoId: Long?, val contextParent: ContextParent?)
