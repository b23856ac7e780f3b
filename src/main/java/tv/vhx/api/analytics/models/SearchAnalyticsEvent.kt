/*
 * Analytics event holding the text of a search query.
 */
package tv.vhx.api.analytics.models

internal data class SearchAnalyticsEvent(val query: String) : BasicAnalyticsEvent()
