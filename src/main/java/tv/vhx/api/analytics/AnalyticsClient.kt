/*
 * Collects analytics from the app and from the Vimeo player and fans each event out to every
 * registered AnalyticsIntegration, while also setting up Sentry and Crashlytics. initLibraries
 * must run first: it registers the integrations, resolves the device id in the background and sets
 * up identity. The events it sends pick up the shared device id, the session id and the last
 * video-detail context. Nearly all work is moved onto the RxJava io scheduler, and each
 * integration's failure is caught on its own so the others still receive the event. The semaphore
 * stops platform events from being built before the device id exists.
 */
package tv.vhx.api.analytics

import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.valrebex.player.core.VimeoAnalyticsListener
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.analytics.bigpicture.VxErrorType
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.getClosestProductParent
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

/**
 *
 * Controller class for delegating all analytics reporting to the registered integrations.
 *
 */
object AnalyticsClient {

    /**
     * Set by initDeviceId, either at once from preferences or later from a Firebase callback;
     * reading it before then throws, which is why sendEvent waits on the semaphore.
     */
    lateinit var deviceId: String
    /**
     * Filled only by initLibraries; the lazy lookups below expect the OTT and BigPicture entries
     * to be present by the time they are first read.
     */
    private val analyticsIntegrations = mutableListOf<AnalyticsIntegration<*>>()

    /**
     * first() throws if initLibraries has not yet registered a BigPictureIntegration.
     */
    private val bigPictureIntegration: BigPictureIntegration
        get() = analyticsIntegrations.filterIsInstance<BigPictureIntegration>().first()


    /**
     * Holds its single permit while the Firebase installation id is pending, so event builders can
     * block until deviceId is set.
     */
    internal val semaphore = Semaphore(1)
    /**
     * Resolved once, on first use, from the first OTTAnalyticsIntegration, so that integration
     * must already be registered when Sentry or reset first ask for it.
     */
    private val anonymousUserId: String by lazy {
        analyticsIntegrations.filterIsInstance<OTTAnalyticsIntegration>().first().anonymousId
    }

    /**
     * Id of the default product, used when an event carries no product of its own.
     */
    var defaultProductId: Long? = null

    /**
     * Consumed by identify, which clears it and sends the account-created events once.
     */
    var hasCreatedAccount = false
    /**
     * Holds the previous screen so sendScreenEvent can drop an identical repeat.
     */
    var lastScreenEvent = ScreenEvent(Screen.NONE, null, null, null)
    /**
     * Written by video detail screens and read by the Vimeo listener to enrich player events for
     * the same video.
     */
    var lastVideoDetailsIdSet = VideoDetailIdSet(null, null)

    /**
     * Refreshed on every session id read, so the 30-minute window measures idle time, not session
     * length.
     */
    private var lastEventTime = System.currentTimeMillis()
    private var sessionId = UUID.randomUUID().toString()
    /**
     * Rotates the id when more than 30 minutes passed since the previous read; a call 31 minutes
     * after the last event gets a fresh UUID, while one at 29 minutes keeps the old one.
     */
    fun getSessionId(): String {
        val maxSessionTimeMillis = TimeUnit.MINUTES.toMillis(30)
        if (System.currentTimeMillis() - lastEventTime > maxSessionTimeMillis) {
            sessionId = UUID.randomUUID().toString()
            // Mux sampling is re-rolled for each new session: always on for test sites or QA,
            // otherwise a coin flip.
            muxEnabled = Branded.isTestSite || VHXApplication.isUsingQaServer || Random.nextBoolean()
        }
        lastEventTime = System.currentTimeMillis()
        return sessionId
    }

    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    /**
     * Initial per-process roll, with the same rule getSessionId applies on each rotation.
     */
    var muxEnabled = Branded.isTestSite || VHXApplication.isUsingQaServer || Random.nextBoolean()

    val platformId = Branded.platformId

    /**
     * Runs on the io scheduler. A stored id wins; otherwise a new one is made and saved through
     * setDeviceId so later launches take the first branch.
     */
    private fun initDeviceId(): Disposable = scheduler.scheduleDirect {
        fun setDeviceId(deviceId: String) {
            preferences.deviceId = deviceId
            AnalyticsClient.deviceId = deviceId
        }

        val preferenceDeviceId = preferences.deviceId
        val wasInstalledFromAmazon = VHXApplication.wasInstalledFromAmazon

        when {
            // A stored id is only loaded into memory; preferences are not rewritten.
            preferenceDeviceId != null -> {
                deviceId = preferenceDeviceId
            }

            // Installs from Amazon skip Firebase and get a random UUID.
            wasInstalledFromAmazon -> {
                setDeviceId(UUID.randomUUID().toString())
            }

            else -> {
                try {
                    // The permit is taken before the async request and released only in a listener
                    // or the catch, so waiters in sendEvent block until an id is written.
                    semaphore.acquireUninterruptibly()
                    FirebaseInstallations.getInstance().id
                        .addOnSuccessListener { id ->
                            setDeviceId(id)
                            semaphore.release()
                        }
                        .addOnFailureListener {
                            setDeviceId(UUID.randomUUID().toString())
                            semaphore.release()
                        }
                } catch (e: Exception) {
                    // Can't reach Firebase, generate value without listener.
                    setDeviceId(UUID.randomUUID().toString())
                    semaphore.release()
                }
            }
        }
    }

    private val platformType: String by lazy {
        Device.type.key
    }

    /**
     * Example: a model string "a_b_pixel_x" splits to [a, b, pixel, x] and gives "Pixel" on a
     * phone; a model with fewer than three parts gives null and ends in "Android".
     */
    private val deviceType: String by lazy {
        // First we want to split the device model using underscore as a delimiter
        Build.MODEL.split("_").let {
            // The third part of the array is what we want.
            // Basically, what's text between second and third underscore
            val deviceTypeSplited = it.getOrNull(2)
            // Tablets are checked first, so a tablet always reports "Tablet" whatever the model
            // string says; TVs and other types fall to "Android".
            when {
                // If it's a tablet, we just return the value.
                Device.isTablet -> return@lazy "Tablet"

                // If it's a phone and its value is empty we should return Android as default
                Device.type == Device.Type.PHONE && deviceTypeSplited?.isEmpty() == true -> return@lazy "Android"

                /**
                 * If it's a phone and its value is not empty or null we should
                 * capitalize the first letter before return the value.
                 */
                Device.type == Device.Type.PHONE && deviceTypeSplited?.isEmpty() == false -> return@lazy deviceTypeSplited.replaceFirstChar { firstChar -> firstChar.uppercase() }
                else -> return@lazy "Android"
            }
        }
    }

    /**
     * Null when Firebase Crashlytics cannot be obtained; every use below is null-safe, so crash
     * reporting just stays off.
     */
    private val crashlytics: FirebaseCrashlytics? by lazy {
        runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
    }

    /**
     * Receives events the player has already delivered and re-sends them to our integrations after
     * overwriting site, email, device and version fields with this app's values.
     */
    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {
        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            // A map that fromMap cannot turn into an event yields null, and nothing is forwarded.
            AnalyticsEvent.fromMap(analyticsMap)?.apply {
                // First we override siteId property to match ours.
                siteId = Branded.siteId.toLong()

                // Then we correct the userEmail property to make sure we're sending a valid email
                preferences.userEmail.let { email -> userEmail = if (email.isEmail) email else null }

                // After that we re-set deviceId to match ours
                deviceId = AnalyticsClient.deviceId

                // Finally we override platformVersion property prepending v before version number
                platformVersion = "v${VHXApplication.versionName}"

                // Now we check if this is a video event to make sure we locate the video
                // information using its videoId.
                if (this is AnalyticsVideoEvent && videoId == lastVideoDetailsIdSet.videoId) {
                    // Some video-related events need to be enriched with either Collection/Product pair or
                    // the LiveEvent parent.
                    collectionId = (lastVideoDetailsIdSet.contextParent as? ContextParent.Collection)?.id
                    // With no Product parent this falls back to Branded.productId directly, not to
                    // defaultProductId as sendEvent does.
                    productId = (lastVideoDetailsIdSet.contextParent as? ContextParent.Product)?.id ?: Branded.productId
                    fromLiveEvent = lastVideoDetailsIdSet.contextParent is ContextParent.LiveEvent
                }

                // After enhancing the event we continue the work in background
                // to look up titles and send the event to integrations.
                scheduler.scheduleDirect {
                    // The title lookup may make blocking network calls, which is why it runs
                    // inside the io task rather than on the player's callback thread.
                    updateVideoAndCollectionTitles(this)
                    forEachIntegrationAsync { it.trackEvent(this) }
                }
            }
        }
    }

    /**
     * Order matters: OTTAnalyticsIntegration is added before initSentry, which may read
     * anonymousUserId, and identify runs last so it sees the full integration list.
     */
    fun initLibraries() {
        analyticsIntegrations.add(OTTAnalyticsIntegration())
        analyticsIntegrations.add(
            BigPictureIntegration(
                VHXApplication.context,
                preferences.randomDeviceId,
                getSessionId(),
                Branded.siteId.toString()
            )
        )
        // Extra integrations from getExternalAnalyticsIntegrations join the same fan-out as the
        // two built-in ones.
        analyticsIntegrations += getExternalAnalyticsIntegrations()

        // Returns at once; deviceId is set later on the io scheduler.
        initDeviceId()

        // Passes no argument, so the stored base URL picks the environment.
        initSentry()
        crashlytics?.apply { setCrashlyticsCollectionEnabled(true) }

        // Integrations are initialized on a background thread after this call returns.
        forEachIntegrationAsync { it.initialize() }

        identify()
    }

    /**
     * Can be called again with a different base URL to re-initialize Sentry and re-apply the tags
     * and user.
     */
    fun initSentry(baseUrl: String = preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) { options ->
            options.dsn = when {
                // Fire TV is tested before the generic TV type, so Fire TV devices get their own
                // DSN.
                Device.isFireTv -> VHXApplication.getString(R.string.ott_fire_tv_dsn)
                Device.type == Device.Type.TV -> VHXApplication.getString(R.string.ott_android_tv_dsn)
                else -> VHXApplication.getString(R.string.ott_android_dsn)
            }
            // The first run of digits in the URL names the QA environment, e.g. a base URL
            // containing "qa12" yields "qa12"; a URL with no digits is not matched, so the whole
            // URL follows "qa".
            options.environment = if (VHXApplication.isUsingQaServer || Branded.isTestSite) {
                "debug"
            } else if (baseUrl == "https://api.streaming.example") {
                "production"
            } else {
                "qa${baseUrl.replaceFirst(".*?([0-9]+).*".toRegex(), "$1")}"
            }
            options.release = Branded.ottVersion
            options.isAnrEnabled = false
            options.isEnableAutoSessionTracking = true
        }
        // Without analytics tools no Sentry user is set here; the tags below are set in both
        // cases.
        if (Branded.enableAnalyticsTools) {
            Sentry.setUser(User().apply { id = preferences.userId ?: anonymousUserId })
        }
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    /**
     * Sends the updated site configuration to each AnalyticsIntegration.
     */
    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration): Disposable =
        forEachIntegrationAsync { it.updateSettings(siteConfiguration) }

    /**
     * Each integration runs in its own runCatching, so one that throws only prints a stack trace
     * and the rest still run, in registration order.
     */
    private fun forEachIntegration(block: (AnalyticsIntegration<*>) -> Unit) {
        analyticsIntegrations.forEach { analyticsIntegration ->
            runCatching { block.invoke(analyticsIntegration) }.onFailure { throwable ->
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Runs the whole fan-out as one task on the io scheduler; the returned Disposable can cancel
     * it before it starts.
     */
    private fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit): Disposable =
        scheduler.scheduleDirect {
            forEachIntegration(block)
        }

    /**
     * Updates AnalyticsClient Id variables and distributes this
     * information to each analytics integration.
     */
    fun identify() {
        // Identity is sent only when a customer is stored and analytics tools are enabled.
        preferences.customer?.takeIf { Branded.enableAnalyticsTools }?.let { customer ->

            // Without a usable customer id nothing else is identified or tracked.
            val id = customer.id?.takeIf { it.length > 1 } ?: return

            // Update Crashlytics and Sentry User ids.
            crashlytics?.setUserId(id)
            Sentry.setUser(User().apply { this.id = id })

            // Obtain the identity values to send to the integrations
            val userId = id
            // The SSO id is passed only when SSO is enabled in preferences, otherwise null.
            val ssoId = customer.ssoId.takeIf { preferences.ssoEnabled }
            // Falls back to the stored email when the customer record has none.
            val userEmail = customer.email ?: preferences.userEmail
            val userName = customer.userName

            // Send all third-party integrations their correct identity values.
            forEachIntegrationAsync {
                it.identify(
                    userId = userId,
                    ssoId = ssoId,
                    userEmail = userEmail,
                    fullName = userName
                )
            }
        }

        // Reached only when the let block above did not return; a customer with an id of length 0
        // or 1 returns early, leaving the flag set for a later call.
        if (hasCreatedAccount) {
            hasCreatedAccount = false
            sendEvent(PlatformEventType.ACCOUNT_CREATED)
            // Track the registration event only for free sites.
            if (Branded.isFree) {
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
            }
        }
    }

    /**
     * Resets user/group values for analytics SDKs.
     */
    fun reset() {
        // When analytics tools are disabled nothing is reset, matching identify, which set
        // nothing.
        if (!Branded.enableAnalyticsTools) return

        Sentry.setUser(null)
        // Signed-out users are reported to Sentry under the OTT integration's anonymous id instead
        // of no user.
        Sentry.setUser(User().apply { id = anonymousUserId })
        crashlytics?.apply { setUserId("") }
        forEachIntegrationAsync { it.reset() }
    }

    /**
     * Resolution order: explicit product, then defaultProductId, then the brand's product.
     */
    private fun finalProductId(productId: Long?) = productId ?: defaultProductId ?: Branded.productId

    /**
     * Sends a screen type identifying the item and item type/ID when they exists.
     * Optional context parent can add context.
     */
    fun sendScreenEvent(
        screen: Screen,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        contextParent: ContextParent? = null
    ) {
        val currentScreenEvent = ScreenEvent(screen, itemId, itemType, contextParent)
        // A screen equal to the previous one, same screen, item, type and parent, sends nothing
        // and adds no breadcrumb.
        if (currentScreenEvent == lastScreenEvent) return

        lastScreenEvent = currentScreenEvent

        sendEvent(PlatformEventType.SCREEN, screen, itemId, itemType, contextParent)
        if (screen == Screen.ACCOUNT_CREATION) {
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        when (screen) {
            Screen.COLLECTION_DETAIL -> {
                Sentry.addBreadcrumb("onCollection $itemId")
            }
            Screen.VIDEO_MOBILE, Screen.VIDEO_TV_DETAIL -> {
                // Stored so later player events for this video can be enriched with its parent.
                lastVideoDetailsIdSet = VideoDetailIdSet(itemId, contextParent)
                Sentry.addBreadcrumb("onVideo $itemId")
            }
            else -> {
                Sentry.addBreadcrumb("onView ${screen.segmentValue ?: screen.vxValue}")
            }
        }
    }

    /**
     * Sends any platform event.
     * Pass Screen as [screen] to override the common property passed with a specific Screen.
     * [contextParent] is an optional property intended to specify which item was last in view when an
     * event occurred, and it offers an opportunity to pass index values for the associated item.
     */
    fun sendEvent(
        platformEventType: PlatformEventType,
        screen: Screen? = null,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        contextParent: ContextParent? = null,
        itemIndex: Int? = contextParent?.itemIndex,
        itemTotal: Int? = contextParent?.itemsTotal,
        videoTitle: String? = null,
        collectionTitle: String? = null
    ): Disposable = scheduler.scheduleDirect {
        // Only Video and File items count as videos; any other item type leaves videoId null even
        // with an itemId.
        val videoId = when (itemType) {
            AnalyticsItemType.Video, AnalyticsItemType.File -> itemId
            else -> null
        }

        // The item itself wins over a Collection parent; e.g. itemType Video with a Collection
        // parent of id 7 gives collectionId 7.
        val collectionId = when {
            (itemType == AnalyticsItemType.Collection && itemId != null) -> itemId
            (contextParent is ContextParent.Collection) -> contextParent.id
            else -> null
        }

        // Falls through to the nearest Product ancestor of the parent, then defaultProductId, then
        // Branded.productId.
        val productId = when {
            (itemType == AnalyticsItemType.Product && itemId != null) -> itemId
            (contextParent is ContextParent.Product) -> contextParent.id
            else -> contextParent?.getClosestProductParent()?.id
        } ?: defaultProductId
        ?: Branded.productId

        // Before we try to send any event, we need to make sure deviceId is initialized
        if (!AnalyticsClient::deviceId.isInitialized) {
            // Acquire then release at once: this only waits for initDeviceId's callback to free
            // the permit and holds nothing.
            semaphore.acquire()
            semaphore.release()
        }

        // createdAt is in whole seconds since the Unix epoch.
        val secondsSince1970 = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        // screenName takes an event's fixed screen over the passed one; Screen.NONE, explicit or
        // defaulted, becomes null. Titles are kept only when the matching id exists.
        val analyticsEvent = AnalyticsPlatformEvent(
            event = platformEventType.value,
            platform = platformId,
            userId = preferences.userId,
            userEmail = preferences.userEmail.takeIf { it.isEmail },
            deviceId = deviceId,
            sessionId = getSessionId(),
            deviceType = deviceType,
            platformType = platformType,
            platformVersion = "v${VHXApplication.versionName}",
            screenName = (platformEventType.fixedScreen(preferences.isLoggedIn) ?: screen ?: Screen.NONE)
                .takeIf { it != Screen.NONE }
                ?.segmentValue,
            product = finalProductId(productId),
            siteId = Branded.siteId.toLong(),
            videoId = videoId,
            videoTitle = videoTitle.takeIf { videoId != null },
            collectionId = collectionId,
            collectionTitle = collectionTitle.takeIf { collectionId != null },
            createdAt = secondsSince1970,
            searchQuery = null,
            context = screen?.vxValue,
            itemId = itemId,
            itemType = itemType,
            contextParent = contextParent,
            instance = itemIndex,
            itemsTotal = itemTotal
        ).apply {
            // May block on network lookups; acceptable because this block already runs on the io
            // scheduler.
            updateVideoAndCollectionTitles(this)
        }

        // Tracking is queued as a second io task, so the event reaches integrations after this
        // task returns.
        forEachIntegrationAsync { it.trackEvent(analyticsEvent) }
    }

    /**
     * Updates [event] with the associated videoTitle, collectionId, and collectionTitle using AnalyticsEvent values
     * and looking up associated data.
     */
    private fun updateVideoAndCollectionTitles(event: AnalyticsEvent) {
        // Nothing is looked up for events without a video id.
        event.videoId?.let {
            // Lazy, so the video is fetched at most once and only if a field below needs it; any
            // failure gives null.
            val video: Video? by lazy {
                event.videoId?.let { videoId ->
                    runCatching { BrandInteractor.siteApiClient.video(videoId).get().blockingGet() }.getOrNull()
                }
            }

            // Video Title
            if (event.videoTitle == null) {
                event.videoTitle = video?.title
            }

            // Collection ID & Title
            if (event.collectionId == null) {
                // Without a known collection, the video's canonical collection is used, with the
                // title from its metadata.
                video?.canonicalCollectionId?.let { canonicalCollectionId ->
                    event.collectionId = canonicalCollectionId
                    event.collectionTitle = video?.metadata?.analyticsParentName
                }
            } else if (event.collectionTitle == null) {
                val collectionId = event.collectionId
                // When the event's collection is the video's canonical one, the metadata name is
                // reused instead of a second request; otherwise the collection is fetched, and a
                // failure leaves the title null.
                event.collectionTitle = if (collectionId == video?.canonicalCollectionId) {
                    // Check if collection id matches Video's canonical collection
                    video?.metadata?.analyticsParentName
                } else {
                    // look up collection
                    runCatching { collectionId?.let { BrandInteractor.siteApiClient.collection(it).getAnalyticsTitle() } }.getOrNull()
                }
            }
        }
    }

    /**
     * Sends a BigPicture event.
     */
    fun sendEvent(bigPictureEvent: BigPictureEvent) {
        // Runs on the caller's thread and throws if initLibraries has not run.
        bigPictureIntegration.track(bigPictureEvent)
    }

    /**
     * Logs an exception and reports a sample of them to Sentry.
     */
    fun logException(throwable: Throwable?) {
        // A null argument is still logged, wrapped in an UnknownError.
        val thrown: Throwable = throwable ?: UnknownError("No Throwable was provided")
        debugLog("[Caught Exception]", thrown.toString())
        // Only about 1 in 20 exceptions reach Sentry; every one is debug-logged.
        if (Math.random() < .05) {
            Sentry.captureException(thrown)
        }
    }

    /**
     * Logs an analytics delivery failure.
     */
    fun logUndeliveredException(throwable: Throwable) {
        debugLog("[Undelivered]", throwable.toString())
        // Same 5% sampling, sent as a warning message rather than an exception.
        if (Math.random() < .05) {
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    /**
     * Logs an API failure.
     */
    fun logApiFailure(encodedPath: String, statusCode: Int) {
        // Every API failure is tracked in BigPicture; only the Sentry message is sampled.
        sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Api, false))
        debugLog("[API Failure]", "$encodedPath $statusCode ${getHttpStatusName(statusCode)}")
        if (Math.random() < .05) {
            Sentry.captureMessage("[API Failure] $encodedPath $statusCode ${getHttpStatusName(statusCode)}", SentryLevel.DEBUG)
        }
    }

    fun logNetworkFailure() = sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Network, false))

    fun logPlaybackError() = sendEvent(BigPictureEvent.ErrorOccurred(VxErrorType.Media, false))

    /**
     * Unlike most calls here, this fans out on the caller's thread.
     */
    fun registerPushToken(token: String) = forEachIntegration { it.registerPushToken(token) }

    /**
     * Sets the last tapped subscription on all integrations.
     */
    fun setLastTappedSubscription(
        subscription: BillingProduct?,
        neverSubscribed: Boolean,
        screen: Screen
    ): Disposable = scheduler.scheduleDirect {
        // Already on the io scheduler, so the synchronous fan-out is used here.
        forEachIntegration { it.setLastTappedSubscription(subscription, neverSubscribed) }

        // A null subscription updates the integrations but sends no tapped event.
        subscription?.let {
            sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen)
        }
    }

    /**
     * Sets the last tapped in-app product on all integrations.
     */
    fun setLastTappedInApp(
        tvodId: Long,
        tvodTitle: String,
        inAppProduct: BillingProduct?,
        isPurchase: Boolean,
        isPreOrder: Boolean
    ): Disposable = scheduler.scheduleDirect {
        // The in-app product and tvodTitle go to the integrations; tvodId is used only in the
        // event below.
        forEachIntegration { it.setLastTappedInApp(inAppProduct, tvodTitle, isPurchase, isPreOrder) }

        // The TVOD id is reported as a Product item, so it also becomes the event's product id.
        inAppProduct?.let {
            sendEvent(PlatformEventType.PURCHASE_SELECTED, itemId = tvodId, itemType = AnalyticsItemType.Product)
        }
    }

    /**
     * Sets the last receipt data on all integrations.
     */
    fun setLastReceiptData(receiptData: ReceiptData): Disposable =
        forEachIntegrationAsync { it.setLastReceiptData(receiptData) }

    /**
     * Sends a search query event to all integrations.
     */
    fun searchPerformed(searchQuery: String) {
        // Built on the caller's thread without waiting on the semaphore, so deviceId must already
        // be set; product is always the brand's, and no title lookup is done.
        val secondsSince1970 = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        val analyticsEvent = AnalyticsPlatformEvent(
            event = PlatformEventType.SEARCH.value,
            platform = platformId,
            userId = preferences.userId,
            userEmail = preferences.userEmail.takeIf { it.isEmail },
            deviceId = deviceId,
            sessionId = getSessionId(),
            deviceType = deviceType,
            platformType = platformType,
            platformVersion = "v${VHXApplication.versionName}",
            screenName = Screen.SEARCH.segmentValue,
            product = Branded.productId,
            siteId = Branded.siteId.toLong(),
            createdAt = secondsSince1970,
            searchQuery = searchQuery
        )
        forEachIntegrationAsync { it.trackEvent(analyticsEvent = analyticsEvent) }
    }

    /**
     * Each read returns the shared RxJava io scheduler; every scheduleDirect in this object runs
     * there.
     */
    private val scheduler: Scheduler
        get() = Schedulers.io()

    /**
     * Returns a description of an HTTP status code. For short known status codes this can
     * include the constant name e.g. "HTTP_OK".
     */
    private fun getHttpStatusName(httpStatus: Int): String {
        // Codes HttpURLConnection defines use its constants, other well-known codes are matched as
        // literals, and anything else, e.g. 499, returns just its number as text.
        return when (httpStatus) {
            HttpURLConnection.HTTP_OK -> "HTTP_OK" // 200
            HttpURLConnection.HTTP_CREATED -> "HTTP_CREATED" // 201
            HttpURLConnection.HTTP_ACCEPTED -> "HTTP_ACCEPTED" // 202
            HttpURLConnection.HTTP_NOT_AUTHORITATIVE -> "HTTP_NOT_AUTHORITATIVE" // 203
            HttpURLConnection.HTTP_NO_CONTENT -> "HTTP_NO_CONTENT" // 204
            HttpURLConnection.HTTP_RESET -> "HTTP_RESET" // 205
            HttpURLConnection.HTTP_PARTIAL -> "HTTP_PARTIAL" // 206
            HttpURLConnection.HTTP_MULT_CHOICE -> "HTTP_MULTIPLE_CHOICE" // 300
            HttpURLConnection.HTTP_MOVED_PERM -> "HTTP_MOVED_PERM" // 301
            HttpURLConnection.HTTP_MOVED_TEMP -> "HTTP_MOVED_TEMP" // 302
            HttpURLConnection.HTTP_SEE_OTHER -> "HTTP_SEE_OTHER" // 303
            HttpURLConnection.HTTP_NOT_MODIFIED -> "HTTP_NOT_MODIFIED" // 304
            HttpURLConnection.HTTP_USE_PROXY -> "HTTP_USE_PROXY" // 305
            HttpURLConnection.HTTP_BAD_REQUEST -> "HTTP_BAD_REQUEST" // 400
            HttpURLConnection.HTTP_UNAUTHORIZED -> "HTTP_UNAUTHORIZED" // 401
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> "HTTP_PAYMENT_REQUIRED" // 402
            HttpURLConnection.HTTP_FORBIDDEN -> "HTTP_FORBIDDEN" // 403
            HttpURLConnection.HTTP_NOT_FOUND -> "HTTP_NOT_FOUND" // 404
            HttpURLConnection.HTTP_BAD_METHOD -> "HTTP_BAD_METHOD" // 405
            HttpURLConnection.HTTP_NOT_ACCEPTABLE -> "HTTP_NOT_ACCEPTABLE" // 406
            HttpURLConnection.HTTP_PROXY_AUTH -> "HTTP_PROXY_AUTH" // 407
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> "HTTP_CLIENT_TIMEOUT" // 408
            HttpURLConnection.HTTP_CONFLICT -> "HTTP_CONFLICT" // 409
            HttpURLConnection.HTTP_GONE -> "HTTP_GONE" // 410
            HttpURLConnection.HTTP_LENGTH_REQUIRED -> "HTTP_LENGTH_REQUIRED" // 411
            HttpURLConnection.HTTP_PRECON_FAILED -> "HTTP_PRECONDITION_FAILED" // 412
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "HTTP_ENTITY_TOO_LARGE" // 413
            HttpURLConnection.HTTP_REQ_TOO_LONG -> "HTTP_REQ_TOO_LONG" // 414
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> "HTTP_UNSUPPORTED_TYPE" // 415
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE" // 416
            417 -> "HTTP_EXPECTATION_FAILED" // 417
            418 -> "HTTP_I_AM_A_TEAPOT" // 418
            421 -> "HTTP_MISDIRECTED_REQUEST" // 421
            422 -> "HTTP_UNPROCESSABLE_ENTITY" // 422
            423 -> "HTTP_LOCKED" // 423
            424 -> "HTTP_FAILED_DEPENDENCY" // 424
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL" // 425
            426 -> "HTTP_UPGRADE_REQUIRED" // 426
            428 -> "HTTP_PRECONDITION_REQUIRED" // 428
            429 -> "HTTP_TOO_MANY_REQUESTS" // 429
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE" // 431
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS" // 451
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "HTTP_INTERNAL_ERROR" // 500
            HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "HTTP_NOT_IMPLEMENTED" // 501
            HttpURLConnection.HTTP_BAD_GATEWAY -> "HTTP_BAD_GATEWAY" // 502
            HttpURLConnection.HTTP_UNAVAILABLE -> "HTTP_UNAVAILABLE" // 503
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "HTTP_GATEWAY_TIMEOUT" // 504
            HttpURLConnection.HTTP_VERSION -> "HTTP_VERSION" // 505
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL" // 506
            507 -> "HTTP_INSUFFICIENT_STORAGE" // 507
            508 -> "HTTP_LOOP_DETECTED" // 508
            510 -> "HTTP_NOT_EXTENDED" // 510
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED" // 511
            else -> httpStatus.toString()
        }
    }
}
