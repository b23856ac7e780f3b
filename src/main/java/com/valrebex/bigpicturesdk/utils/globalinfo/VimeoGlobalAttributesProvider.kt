/*
 * Builds the global attribute block attached to analytics events, and patches events that were
 * built before every value was known. createGlobalData assembles user, application and platform
 * sections from the injected providers and stamps the current time. At construction, a background
 * coroutine on the IO dispatcher fetches the advertising id, which stays at the NO_AD_ID
 * placeholder until the fetch returns. setSessionInfoProvider must be called before any other
 * method. isAllDataReady reports when both the advertising id and a real session id are present,
 * and updateEventIfNeeded writes those late values into an already built event, advertising id
 * first, then session data.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.valrebex.bigpicturesdk.config.ApplicationVersion
import com.valrebex.bigpicturesdk.config.SessionInfoProvider
import com.valrebex.bigpicturesdk.config.UserInfoProvider
import com.valrebex.bigpicturesdk.interactions.services.toPayload
import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Provides the global attributes attached to events.
 */
class VimeoGlobalAttributesProvider(
    context: Context,
    private val buildNumber: String,
    private val appVersion: ApplicationVersion,
    private val installationId: String,
    private val applicationName: String,
    private val productName: String,
    private val userInfoProvider: UserInfoProvider,
    private val platformInfoProvider: PlatformInfoProvider = DefaultPlatformInfoProvider(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProviderImpl(context),
    private val permissionsProvider: PermissionsProvider = PermissionsProvider(
        context.packageManager,
        NotificationManagerCompat.from(context),
        context.packageName
    ),
) : GlobalAttributesProvider {

    /**
     * Set only through setSessionInfoProvider; reading it earlier throws
     * UninitializedPropertyAccessException, so it must be wired before events are checked, built
     * or updated.
     */
    private lateinit var sessionInfoProvider: SessionInfoProvider

    /**
     * Used only for the one-off advertising id lookup started in init.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Holds the placeholder until the lookup finishes; putAdvertisingIdIfNeeded looks for the same
     * sentinel inside stored events to tell that the field still needs filling.
     */
    private var advertisingId: String = NO_AD_ID

    init {
        // Runs asynchronously, so events created right after construction carry NO_AD_ID and
        // depend on updateEventIfNeeded to receive the real value later.
        coroutineScope.launch {
            advertisingId = advertisingIdProvider.getAdvertisingId()
        }
    }

    override fun isAllDataReady(): Boolean {
        // A session id of -1 means no session yet; for example, a fetched ad id with sessionId -1
        // still gives false.
        return advertisingId != NO_AD_ID && sessionInfoProvider.sessionId != -1
    }

    override fun setSessionInfoProvider(sessionInfoProvider: SessionInfoProvider) {
        this.sessionInfoProvider = sessionInfoProvider
    }

    /**
     * Each call reads every provider afresh, so the result is a snapshot of the moment of the
     * call; a missing session open time becomes 0.
     */
    override fun createGlobalData(): EventInfo {
        return EventInfo(
            name = GLOBAL_SCHEMA_NAME,
            version = 6,
            fields = mapOf(
                USER_KEY to User(
                    subscriptionType = userInfoProvider.getSubscriptionType(),
                    isStaff = userInfoProvider.isStaff(),
                    teams = userInfoProvider.getTeams(),
                    userId = userInfoProvider.getUserId(),
                    createGuestUserId = userInfoProvider.getCreateGuestUserId(),
                    isGuestForCreate = userInfoProvider.isGuestForCreate(),
                    isInFreeTrial = userInfoProvider.isInFreeTrial(),
                    flags = userInfoProvider.getFlags(),
                ),
                APPLICATION_KEY to Application(
                    name = applicationName,
                    product = productName,
                    sessionId = sessionInfoProvider.sessionId,
                    buildNumber = buildNumber,
                    installationId = installationId,
                    sessionStartTime = sessionInfoProvider.sessionOpenUnixTime ?: 0,
                    isAppInBackground = sessionInfoProvider.isAppInBackground,
                    permissions = permissionsProvider.getPermissions(),
                    version = appVersion.version,
                ),
                PLATFORM_KEY to Platform(
                    deviceLanguage = platformInfoProvider.deviceLanguage,
                    deviceType = platformInfoProvider.deviceType,
                    deviceManufacturer = platformInfoProvider.deviceManufacturer,
                    deviceModel = platformInfoProvider.deviceModel,
                    deviceOrientation = platformInfoProvider.deviceOrientation,
                    deviceTextSize = platformInfoProvider.deviceTextSize,
                    deviceTextDirection = platformInfoProvider.deviceTextDirection,
                    isDarkMode = platformInfoProvider.isDarkMode,
                    advertisingId = advertisingId,
                    deviceTimeZone = platformInfoProvider.deviceTimeZone,
                    deviceCurrency = platformInfoProvider.deviceCurrency,
                    screenInfo = platformInfoProvider.screenInfo,
                    networkType = platformInfoProvider.networkType,
                    name = platformInfoProvider.name,
                )
            ),
            tsMs = currentTimeMillis()
        )
    }

    override fun updateEventIfNeeded(eventInfo: EventInfo): EventInfo {
        // Each step returns the receiver unchanged when it has nothing to do, so calling this on
        // an event that is already complete gives back the same instance.
        return eventInfo.putAdvertisingIdIfNeeded().putSessionDataIfNeeded()
    }

    private fun EventInfo.putSessionDataIfNeeded(): EventInfo {
        var updatedEvent = this
        // While the session is unknown the event keeps -1, which leaves it patchable by a later
        // call.
        if (sessionInfoProvider.sessionId != -1) {
            try {
                // Works on mutable copies of the fields and the application section, then produces
                // a new event through copy, so the incoming event is not edited in place.
                val updatedPayload = updatedEvent.fields.toPayload()?.toMutableMap()
                val applicationPayload =
                    updatedPayload?.get(APPLICATION_KEY)?.toPayload()?.toMutableMap()
                // Only a stored session id of -1 is overwritten, so an event already tied to a
                // session keeps it; for example, an event holding -1 when sessionId is 42 gets
                // session_id 42 and the current session start time.
                if (updatedPayload != null && applicationPayload != null && applicationPayload[SESSION_ID_KEY] == -1) {
                    applicationPayload[SESSION_ID_KEY] = sessionInfoProvider.sessionId
                    applicationPayload[SESSION_START_KEY] =
                        sessionInfoProvider.sessionOpenUnixTime ?: 0
                    updatedPayload[APPLICATION_KEY] = applicationPayload
                    updatedEvent = updatedEvent.copy(fields = updatedPayload)
                }
            } catch (e: Exception) {
                // The new event is assigned only as the last step of the try block, so any failure
                // during conversion leaves the event as it came in.
                Log.e(TAG, "Unexpected exception caught in putAdvertiserIdIfNeeded.", e)
            }
        }
        return updatedEvent
    }

    private fun EventInfo.putAdvertisingIdIfNeeded(): EventInfo {
        var updatedEvent = this
        if (advertisingId != NO_AD_ID) {
            try {
                val updatedPayload = updatedEvent.fields.toPayload()?.toMutableMap()
                val platformPayload =
                    updatedPayload?.get(PLATFORM_KEY)?.toPayload()?.toMutableMap()
                // Replaces the ad id only when the stored value is still the NO_AD_ID sentinel; an
                // event that already carries a real id keeps it.
                if (updatedPayload != null && platformPayload != null && platformPayload[AD_ID_KEY] == NO_AD_ID) {
                    platformPayload[AD_ID_KEY] = advertisingId
                    updatedPayload[PLATFORM_KEY] = platformPayload
                    updatedEvent = updatedEvent.copy(fields = updatedPayload)
                }
            } catch (e: Exception) {
                // As above, any exception leaves the event unchanged and only logs the error.
                Log.e(TAG, "Unexpected exception caught in putAdvertiserIdIfNeeded.", e)
            }
        }
        return updatedEvent
    }

    /**
     * The patch methods look up these key strings in the converted payload, so they must match the
     * field names produced for the user, application and platform sections.
     */
    companion object {
        private const val GLOBAL_SCHEMA_NAME = "vimeo.mobile_global"
        private const val USER_KEY = "user"
        private const val APPLICATION_KEY = "application"
        private const val PLATFORM_KEY = "platform"
        private const val AD_ID_KEY = "advertiser_id"
        private const val SESSION_ID_KEY = "session_id"
        private const val SESSION_START_KEY = "session_started_at"
        private const val NO_AD_ID = "NO_AD_ID"
        private const val TAG = "VimeoGlobalAttrProvider"
    }
}
