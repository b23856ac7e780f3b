package tv.vhx.api.analytics

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.extension.debugLog

/** The site's own analytics: the player delivers its events itself, the app's events are logged here. */
class OTTAnalyticsIntegration : AnalyticsIntegration<Unit>() {

    /** Id of this installation while no user is signed in. */
    val anonymousId: String
        get() = VHXApplication.preferences.randomDeviceId

    override fun trackEvent(analyticsEvent: AnalyticsEvent) = debugLog("[Analytics]", analyticsEvent)
}
