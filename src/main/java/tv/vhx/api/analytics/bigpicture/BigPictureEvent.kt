/*
 * Defines the closed set of analytics events, each with a normalized name, a schema version and a
 * property map. Singleton objects carry no data and keep the empty default map. Classes take their
 * data as constructor arguments and turn it into a key/value map in an overridden properties
 * getter, which is rebuilt on every read. Helper types such as VxSection, VxCollectionType and
 * AnalyticsItemType appear in the map only as their value or vxValue. Because the class is sealed,
 * a `when` over event kinds can be checked for exhaustiveness.
 */
package tv.vhx.api.analytics.bigpicture

import java.util.Locale
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ContextParent
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * Only silences IDE spell-check warnings about the event strings; it has no runtime effect.
 */
@Suppress("SpellCheckingInspection")
sealed class BigPictureEvent(name: String, val version: Int) {

    /**
     * Lowercases the name and turns spaces into underscores, keeping dots and every other
     * character, so "ott_vx.App Installed" becomes "ott_vx.app_installed" and "Sign Up Started"
     * becomes "sign_up_started". Locale.US keeps lowercasing independent of the device locale; the
     * Turkish dotless i is one known difference.
     */
    val name: String = name.lowercase(Locale.US).replace(' ', '_')

    /**
     * Declared as a getter rather than a stored map, so each subclass can override it with a map
     * computed from its own constructor values.
     */
    open val properties: Map<String, Any?> get() = emptyMap()

    // region Session events ----------------------------------------------------------------------

    object AppInstalled : BigPictureEvent("ott_vx.App Installed", 1)

    object AppClosed : BigPictureEvent("ott_vx.App Closed", 1)

    /**
     * The duration goes out unchanged, in milliseconds, under the "duration" key.
     */
    class AppActivated(
        private val durationInMillis: Long,
    ) : BigPictureEvent("App Activated", 1) {
        override val properties: Map<String, Any?>
            get() = mapOf(
                "duration" to durationInMillis,
            )
    }

    // endregion Session events -------------------------------------------------------------------

    // region Authentication events ---------------------------------------------------------------

    object SignUpStarted : BigPictureEvent("Sign Up Started", 1)

    object SignUpCompleted : BigPictureEvent("Sign Up Completed", 1)

    // endregion Authentication events ------------------------------------------------------------

    // region Browsing events ---------------------------------------------------------------------

    class SearchSectionSelected(
        val section: VxSection,
    ) : BigPictureEvent("Search Section Selected", 3) {

        /**
         * The section reaches the map only through its value string.
         */
        override val properties: Map<String, Any?>
            get() = mapOf("section" to section.value)
    }

    class LibrarySectionSelected(
        val section: VxSection,
    ) : BigPictureEvent("Library Section Selected", 4) {

        /**
         * Has the same property shape as SearchSectionSelected; only the event name and version
         * differ.
         */
        override val properties: Map<String, Any?>
            get() = mapOf("section" to section.value)
    }

    /**
     * The view is a var, and properties is recomputed on each read, so a change to the view made
     * after construction shows up in the next map that is built.
     */
    class AppOpened(
        var view: String?,
    ) : BigPictureEvent("App Opened", 6) {

        /**
         * A null view still produces a "view" key, with a null value.
         */
        override val properties: Map<String, Any?>
            get() = mapOf("view" to view)
    }

    /**
     * As a data class, two View events with an equal view and context parent compare equal and
     * hash alike, while the other event classes use identity equality.
     */
    data class View(
        internal val view: String,
        private val contextParent: ContextParent?,
    ) : BigPictureEvent("View", 1) {

        /**
         * With no context parent, both collection fields are null. "custom_name" is always sent as
         * a null entry.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "collection_id" to contextParent?.id,
                "collection_type" to contextParent?.let { VxCollectionType.from(it).value },
                "custom_name" to null,
                "view" to view,
            )
    }

    // endregion Browsing events ------------------------------------------------------------------

    // region Content events ----------------------------------------------------------------------

    class CollectionItemSelected(
        private val onFeatured: Boolean,
        private val collectionId: Long,
        private val collectionType: VxCollectionType,
        private val itemId: Long,
        private val itemIndex: Int?,
        private val itemsTotal: Int?,
        private val itemType: AnalyticsItemType,
        private val screen: Screen,
    ) : BigPictureEvent("Collection Item Selected", 9) {
        /**
         * item_index is kept only when itemsTotal is known. Index 3 of 10 gives 3 and 10. Index 3
         * with no total gives 0 and 1. No index with a total of 10 gives 0 and 10, because takeIf
         * on a null receiver returns null and the elvis operator then supplies 0.
         */
        override val properties: Map<String, Any?>
            get() = mapOf<String, Any?>(
                "collection_featured" to onFeatured,
                "collection_id" to collectionId,
                "collection_type" to collectionType.value,
                "item_id" to itemId,
                "item_index" to (itemIndex.takeIf { itemsTotal != null } ?: 0),
                "item_total" to (itemsTotal ?: 1),
                "item_type" to itemType.vxValue,
                "view" to screen.vxValue,
            )
    }

    class SearchItemSelected(
        private val itemId: Long,
        private val itemIndex: Int?,
        private val itemsTotal: Int?,
        private val itemType: AnalyticsItemType,
    ) : BigPictureEvent("Search Item Selected", 2) {

        /**
         * Applies the same index and total defaulting as CollectionItemSelected, and always
         * reports "algolia" as the search engine.
         */
        override val properties: Map<String, Any?>
            get() = mapOf<String, Any?>(
                "item_id" to itemId,
                "item_index" to (itemIndex.takeIf { itemsTotal != null } ?: 0),
                "item_total" to (itemsTotal ?: 1),
                "item_type" to itemType.vxValue,
                "search_engine" to "algolia",
            )
    }

    class CommentPosted(
        private val collectionId: Long?,
        private val videoId: Long,
    ) : BigPictureEvent("Comment Posted", 1) {

        /**
         * collection_id may be null, for example for a video with no enclosing collection; the key
         * is still sent.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "collection_id" to collectionId,
                "video_id" to videoId,
            )
    }

    class MyListItemAdded(
        private val collectionFeatured: Boolean,
        private val collectionId: Long,
        private val collectionType: VxCollectionType,
        private val itemId: Long,
        private val itemIndex: Int?,
        private val itemsTotal: Int?,
        private val itemType: AnalyticsItemType,
        private val view: String,
    ) : BigPictureEvent("My List Item Added", 9) {

        /**
         * Uses the same index and total rules as CollectionItemSelected, but the view is a
         * caller-supplied string rather than a Screen.
         */
        override val properties: Map<String, Any?>
            get() = mapOf<String, Any?>(
                "collection_featured" to collectionFeatured,
                "collection_id" to collectionId,
                "collection_type" to collectionType.value,
                "item_id" to itemId,
                "item_index" to (itemIndex.takeIf { itemsTotal != null } ?: 0),
                "item_total" to (itemsTotal ?: 1),
                "item_type" to itemType.vxValue,
                "view" to view,
            )
    }

    class MyListItemRemoved(
        private val itemId: Long,
        private val itemType: AnalyticsItemType,
    ) : BigPictureEvent("My List Item Removed", 3) {

        /**
         * Sends only the item id and its type value.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "item_id" to itemId,
                "item_type" to itemType.vxValue,
            )
    }

    class PurchaseStarted(
        private val itemId: Long,
        private val preorder: Boolean,
        private val purchaseContext: AnalyticsIntegration.PurchaseContext,
    ) : BigPictureEvent("Purchase Started", 2) {
        /**
         * product_type is derived from the purchase context through VxProductType.from, and the
         * context itself is not sent.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "item_id" to itemId,
                "preorder" to preorder,
                "product_type" to VxProductType.from(purchaseContext).value,
            )
    }

    class PurchaseCompleted(
        private val itemId: Long,
        private val purchaseContext: AnalyticsIntegration.PurchaseContext
    ) : BigPictureEvent("Purchase Completed", 3) {
        /**
         * Unlike PurchaseStarted, sends both the raw purchase context value and the product type
         * derived from it.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "item_id" to itemId,
                "purchase_context" to purchaseContext.value,
                "product_type" to VxProductType.from(purchaseContext).value,
            )
    }

    class SubscriptionPlanSelected(
        private val planDuration: VxPlanDuration,
    ) : BigPictureEvent("Subscription Plan Selected", 1) {

        /**
         * Sends only the plan duration value.
         */
        override val properties: Map<String, Any?>
            get() = mapOf("plan_duration" to planDuration.value)
    }

    class TransactionCompleted(
        private val amount: Long,
        private val currency: String,
        private val productId: Long,
        private val paymentError: VxPaymentError?,
        private val success: Boolean,
    ) : BigPictureEvent("Transaction Completed", 1) {

        /**
         * payment_error is null when no error was given, but the key is always present. amount and
         * currency are passed through unchanged.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "amount" to amount,
                "currency" to currency,
                "product_id" to productId,
                "payment_error" to paymentError?.value,
                "success" to success,
            )
    }

    // endregion Content events -------------------------------------------------------------------

    // region Playback events ---------------------------------------------------------------------

    class VideoPlayed(
        private val collectionId: Long?,
        private val drm: Boolean,
        private val liveEvent: Boolean,
        private val offlinePlay: Boolean,
        private val trailer: Boolean,
        private val videoId: Long,
    ) : BigPictureEvent("Video Played", 2) {

        /**
         * Each flag is sent as a plain boolean, and collection_id may be null.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "collection_id" to collectionId,
                "drm" to drm,
                "live_event" to liveEvent,
                "offline_play" to offlinePlay,
                "trailer" to trailer,
                "video_id" to videoId,
            )
    }

    class VideoSpeedAdjusted(private val speed: PlaybackSpeed) : BigPictureEvent("Video Speed Adjusted", 1) {
        /**
         * Formats the speed with two decimals and a dot separator, because of Locale.US, then
         * strips one trailing zero. A value of 1.5 gives "1.50", then "1.5". A value of 1.0 gives
         * "1.00", then "1.0". A value of 0.75 stays "0.75", since removeSuffix removes at most one
         * "0".
         */
        override val properties: Map<String, Any?>
            get() = mapOf("speed" to "%.2f".format(Locale.US, speed.value).removeSuffix("0"))
    }

    class VideoPositionAdjusted(
        private val offsetInMillis: Long,
    ) : BigPictureEvent("Video Position Adjusted", 1) {

        /**
         * mode is always "nudge", and offset is the caller's millisecond value.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "mode" to "nudge",
                "offset" to offsetInMillis,
            )
    }

    // endregion Playback events ------------------------------------------------------------------

    // region Download events ---------------------------------------------------------------------

    class VideoDownloadStarted(
        private val collectionId: Long?,
        private val videoId: Long,
    ) : BigPictureEvent("Video Download Started", 2) {

        /**
         * collection_id may be null; the key is still included.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "collection_id" to collectionId,
                "video_id" to videoId,
            )
    }

    class VideoDownloadCompleted(
        private val collectionId: Long?,
        private val videoId: Long,
    ) : BigPictureEvent("Video Download Completed", 1) {

        /**
         * Has the same properties as VideoDownloadStarted, under its own name and version.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "collection_id" to collectionId,
                "video_id" to videoId,
            )
    }

    // endregion Download events ------------------------------------------------------------------

    // region Account management events -----------------------------------------------------------

    class SettingUpdated(
        private val settingName: VxSettingName,
        private val enabled: Boolean?,
    ) : BigPictureEvent("Setting Updated", 2) {

        /**
         * Maps the nullable flag onto three setting values rather than two.
         */
        override val properties: Map<String, Any?>
            get() = mapOf<String, Any?>(
                "setting_name" to settingName.value,
                "setting_value" to when {
                    // Only an explicit true counts as enabled.
                    enabled == true -> VxSettingValue.Enabled.value
                    // A null flag is reported as cleared, distinct from false, which falls through
                    // to disabled.
                    enabled == null -> VxSettingValue.Cleared.value
                    else -> VxSettingValue.Disabled.value
                }
            )
    }

    // endregion Account management events --------------------------------------------------------

    // region Error events ------------------------------------------------------------------------

    class ErrorOccurred(
        private val errorType: VxErrorType,
        private val retry: Boolean,
    ) : BigPictureEvent("Error Occurred", 1) {

        /**
         * Sends the error type value together with whether a retry is possible.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "error_type" to errorType.value,
                "retry" to retry,
            )
    }

    /**
     * Carries no properties and keeps the empty default map.
     */
    object ViewingLimitOccurred : BigPictureEvent("Viewing Limit Occurred", 1)

    // endregion Error events ---------------------------------------------------------------------

    class Search(
        private val duration: Long,
        private val queryType: VxQueryType,
        private val resultsCount: Int,
        private val searchQuery: String,
    ) : BigPictureEvent("Search", 3) {

        /**
         * The query is sent as given, alongside its type value and result count. As in
         * SearchItemSelected, the search engine is always "algolia".
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "duration" to duration,
                "query_type" to queryType.value,
                "results_count" to resultsCount,
                "search_engine" to "algolia",
                "search_query" to searchQuery,
            )
    }
}
