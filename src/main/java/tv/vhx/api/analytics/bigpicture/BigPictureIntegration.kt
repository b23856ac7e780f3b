/*
 * Starts the BigPicture SDK when constructed and forwards two kinds of app events to it: screen
 * events as View and first-play video events as VideoPlayed; all other events are dropped.
 * identify and reset only set or clear the user id on the global attributes provider that was
 * handed to the SDK. track wraps each event with a timestamp and the event's version into the
 * SDK's payload form.
 */
package tv.vhx.api.analytics.bigpicture

import android.content.Context
import com.valrebex.bigpicturesdk.VimeoBigPicture
import com.valrebex.bigpicturesdk.config.ApplicationVersion
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.interactions.services.toPayload
import io.swagger.client.models.Event
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/** Sends the app's events to BigPicture, which queues them and posts them in batches to `{baseUrl}ingest/events`. */
class BigPictureIntegration(
    context: Context,
    deviceId: String,
    sessionId: String,
    siteId: String
) : AnalyticsIntegration<VimeoBigPicture>() {

    /**
     * The same instance is handed to the SDK and changed by identify and reset.
     */
    private val globalAttributes = OttGlobalAttributeProvider(deviceId, sessionId, siteId)

    init {
        VimeoBigPicture.init(
            context,
            Configuration(
                appVersion = ApplicationVersion((Branded.ottVersion.split('.') + "0" + "0").take(3).joinToString(".")),
                authorizationToken = context.getString(R.string.big_picture_token),
                fresnelBaseUrl = "${VHXApplication.preferences.baseUrl}ingest/",
                globalAttributesProvider = globalAttributes
            )
        )
    }

    override fun identify(userId: String, ssoId: String?, userEmail: String?, fullName: String?) {
        globalAttributes.userId = userId
    }

    override fun reset() {
        globalAttributes.userId = null
    }

    override fun trackEvent(analyticsEvent: AnalyticsEvent) = when {
        // A screen event with a null context tracks nothing.
        analyticsEvent is AnalyticsPlatformEvent && analyticsEvent.event == PlatformEventType.SCREEN.value ->
            analyticsEvent.context?.let { track(BigPictureEvent.View(it, analyticsEvent.contextParent)) } ?: Unit
        // A first play without a videoId returns from trackEvent untracked. A currentSrc starting
        // with "file:" marks an offline play, and each Int flag counts as true only when it equals
        // 1.
        analyticsEvent is AnalyticsVideoEvent && analyticsEvent.name == AnalyticsVideoEvent.FIRST_PLAY -> with(analyticsEvent) {
            track(
                BigPictureEvent.VideoPlayed(
                    collectionId = collectionId,
                    drm = isDrm == 1,
                    liveEvent = fromLiveEvent || isLive == 1,
                    offlinePlay = currentSrc?.startsWith("file:") == true,
                    trailer = isTrailer == 1,
                    videoId = videoId ?: return
                )
            )
        }
        else -> Unit
    }

    /**
     * The swagger Event is stamped with the current wall-clock time in milliseconds.
     */
    fun track(event: BigPictureEvent) = VimeoBigPicture.getInstance().track(
        Tracked(event.name, Event(event.name, System.currentTimeMillis(), event.version, event.properties).toPayload())
    )

    /**
     * Adapts a name and a prebuilt payload to the EventConvertible that the SDK's track takes.
     */
    private class Tracked(override val name: String, override val payload: Map<String, Any?>?) : EventConvertible
}
