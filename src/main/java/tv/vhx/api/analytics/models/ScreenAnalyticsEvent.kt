/*
 * Analytics event recording that a screen was shown, identified by its name.
 */
package tv.vhx.api.analytics.models

internal data class ScreenAnalyticsEvent(val screenName: String) : BasicAnalyticsEvent()
