package tv.vhx.api.analytics

import tv.vhx.ui.item.ContextParent

/** The last screen event sent, so that the same screen is not reported twice in a row. */
data class ScreenEvent(
    val screen: Screen,
    val itemId: Long?,
    val itemType: AnalyticsItemType?,
    val contextParent: ContextParent?
)
