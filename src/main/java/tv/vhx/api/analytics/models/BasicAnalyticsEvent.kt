/*
 * Sealed base type for the screen, search and purchase-flow analytics events declared in this
 * package.
 */
package tv.vhx.api.analytics.models

internal sealed class BasicAnalyticsEvent
