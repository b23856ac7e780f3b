/*
 * Reads and writes settings through one private SharedPreferences file named by FILE_NAME; most
 * properties map to a single key from the companion. Objects such as the OAuth token, receipt data
 * and subscription info are stored as Gson JSON strings and parsed again on each read, so each get
 * returns a new object. Setters go through the KTX edit block, which applies asynchronously, yet
 * later reads on this instance already see the new value. A few keys are tied together: the token
 * decides isLoggedIn, and clearing customer copies the email to PREVIOUS_EMAIL first.
 */
package tv.vhx

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.valrebex.player.core.TextTrack
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.response.UserSubscriptionInfo
import tv.vhx.billing.ReceiptData
import java.util.UUID
import tv.vhx.video.playback.preferences.PlaybackSpeed
import tv.vhx.util.download.DownloadQuality

/** The app's settings and signed-in user state, kept in [android.content.SharedPreferences]. */
class VHXPreferences(context: Context) {

    private val sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * When nothing is stored, this returns the production URL, so isUsingQaServer stays false
     * until another URL is saved.
     */
    var baseUrl: String
        get() = sharedPreferences.getString(BASE_URL, null) ?: PRODUCTION_URL
        set(value) = sharedPreferences.edit { putString(BASE_URL, value) }

    /**
     * Checks only that a token string is stored, without parsing it. Setting privateOAuthToken to
     * null removes the key, because putString with null acts as remove, and this becomes false.
     */
    val isLoggedIn: Boolean
        get() = sharedPreferences.getString(PRIVATE_OAUTH_TOKEN, null) != null

    /**
     * Each call creates a new Gson instance; a stored string that is not valid JSON makes fromJson
     * throw instead of returning null.
     */
    var privateOAuthToken: OAuthToken?
        get() = sharedPreferences.getString(PRIVATE_OAUTH_TOKEN, null)?.let { Gson().fromJson(it, OAuthToken::class.java) }
        set(value) = sharedPreferences.edit { putString(PRIVATE_OAUTH_TOKEN, value?.let { Gson().toJson(it) }) }

    /**
     * Built from the stored id, email and name; with no stored id the result is null even if an
     * email is still kept. When set to null, the current email is saved as the previous email
     * first. Reads inside the edit block still see the old values, because changes apply only when
     * the block ends, and the null puts remove the three user keys.
     */
    var customer: Customer?
        get() = userId?.let { Customer(it, userEmail, userName, null) }
        set(value) = sharedPreferences.edit {
            if (value == null) putString(PREVIOUS_EMAIL, userEmail)
            putString(USER_ID, value?.id)
            putString(USER_EMAIL, value?.email)
            putString(USER_NAME, value?.userName)
        }

    val useLightTheme: Boolean
        get() = sharedPreferences.getBoolean(USE_LIGHT_THEME, false)

    /**
     * Stored as JSON, like the token; setting null removes the key.
     */
    var unsentReceiptData: ReceiptData?
        get() = sharedPreferences.getString(UNSENT_RECEIPT_DATA, null)?.let { Gson().fromJson(it, ReceiptData::class.java) }
        set(value) = sharedPreferences.edit { putString(UNSENT_RECEIPT_DATA, value?.let { Gson().toJson(it) }) }

    var userSubscriptionInfo: UserSubscriptionInfo?
        get() = sharedPreferences.getString(USER_SUBSCRIPTION_INFO, null)?.let { Gson().fromJson(it, UserSubscriptionInfo::class.java) }
        set(value) = sharedPreferences.edit { putString(USER_SUBSCRIPTION_INFO, value?.let { Gson().toJson(it) }) }

    /**
     * Empty when the key was never written.
     */
    fun blockedUsers(): Set<String> = sharedPreferences.getStringSet(BLOCKED_USERS, null).orEmpty()

    /**
     * Builds a new set with the id added or removed and stores it whole. Adding an id that is
     * already present, or removing one that is absent, leaves the stored set unchanged.
     */
    fun setUserBlocked(userId: String, blocked: Boolean) =
        sharedPreferences.edit { putStringSet(BLOCKED_USERS, if (blocked) blockedUsers() + userId else blockedUsers() - userId) }

    val userId: String?
        get() = sharedPreferences.getString(USER_ID, null)

    /**
     * Falls back to the NONE constant when no user id is stored.
     */
    val userIdOrNone: String
        get() = userId ?: NONE

    val previousEmail: String?
        get() = sharedPreferences.getString(PREVIOUS_EMAIL, null)

    val userEmail: String?
        get() = sharedPreferences.getString(USER_EMAIL, null)

    val userName: String?
        get() = sharedPreferences.getString(USER_NAME, null)

    var subscriptionEmail: String?
        get() = sharedPreferences.getString(SUBSCRIPTION_EMAIL, null)
        set(value) = sharedPreferences.edit { putString(SUBSCRIPTION_EMAIL, value) }

    var statusUrl: String?
        get() = sharedPreferences.getString(STATUS_URL, null)
        set(value) = sharedPreferences.edit { putString(STATUS_URL, value) }

    var deviceId: String?
        get() = sharedPreferences.getString(DEVICE_ID, null)
        set(value) = sharedPreferences.edit { putString(DEVICE_ID, value) }

    /**
     * Generated as a random UUID and stored on the first read; later reads return the same string
     * until the preferences are cleared.
     */
    val randomDeviceId: String
        get() = sharedPreferences.getString(RANDOM_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { sharedPreferences.edit { putString(RANDOM_DEVICE_ID, it) } }

    /**
     * Each series has its own key, so series 42 reads "selected_season_42". Zero marks an absent
     * value, so a stored season id of 0 reads back as null.
     */
    fun getSelectedSeason(seriesId: Long): Long? =
        sharedPreferences.getLong(SELECTED_SEASON + seriesId, 0L).takeIf { it != 0L }

    fun setSelectedSeason(seriesId: Long, seasonId: Long) = sharedPreferences.edit { putLong(SELECTED_SEASON + seriesId, seasonId) }

    var isBrowsingEnabled: Boolean
        get() = sharedPreferences.getBoolean(BROWSING_ENABLED, false)
        set(value) = sharedPreferences.edit { putBoolean(BROWSING_ENABLED, value) }

    var ssoEnabled: Boolean
        get() = sharedPreferences.getBoolean(SSO_ENABLED, false)
        set(value) = sharedPreferences.edit { putBoolean(SSO_ENABLED, value) }

    /**
     * Stored as the speed's float value and mapped back through PlaybackSpeed.valueOf; when
     * nothing is stored, X1's value is used.
     */
    var playbackSpeed: PlaybackSpeed
        get() = PlaybackSpeed.valueOf(sharedPreferences.getFloat(PLAYBACK_SPEED, PlaybackSpeed.X1.value))
        set(value) = sharedPreferences.edit { putFloat(PLAYBACK_SPEED, value.value) }

    var loopVideos: Boolean
        get() = sharedPreferences.getBoolean(LOOP_VIDEOS, false)
        set(value) = sharedPreferences.edit { putBoolean(LOOP_VIDEOS, value) }

    /**
     * Stored by name; SD is used when nothing was saved.
     */
    val downloadQuality: DownloadQuality
        get() = DownloadQuality.valueOf(sharedPreferences.getString(DOWNLOAD_QUALITY, null) ?: DownloadQuality.SD.name)

    val isToSyncOverWifiOnly: Boolean
        get() = sharedPreferences.getBoolean(SYNC_OVER_WIFI_ONLY, false)

    /**
     * Unlike most flags here, continuousPlayback and autoplay default to true when never set.
     */
    var continuousPlayback: Boolean
        get() = sharedPreferences.getBoolean(CONTINUOUS_PLAYBACK, true)
        set(value) = sharedPreferences.edit { putBoolean(CONTINUOUS_PLAYBACK, value) }

    val autoplay: Boolean
        get() = sharedPreferences.getBoolean(AUTOPLAY, true)

    val backgroundAudio: Boolean
        get() = sharedPreferences.getBoolean(BACKGROUND_AUDIO, false)

    var chosenTheme: Int
        get() = sharedPreferences.getInt(CHOSEN_THEME, R.style.AppTheme)
        set(value) = sharedPreferences.edit { putInt(CHOSEN_THEME, value) }

    /**
     * Both tips default to true, so they are shown until their setters turn them off.
     */
    var showPurchasesTip: Boolean
        get() = sharedPreferences.getBoolean(SHOW_PURCHASES_TIP, true)
        set(value) = sharedPreferences.edit { putBoolean(SHOW_PURCHASES_TIP, value) }

    var showSwitchThemeTip: Boolean
        get() = sharedPreferences.getBoolean(SHOW_SWITCH_THEME_TIP, true)
        set(value) = sharedPreferences.edit { putBoolean(SHOW_SWITCH_THEME_TIP, value) }

    /** Counts the views of a video watched to its end. */
    fun increaseVideoViews(videoId: Long) =
        sharedPreferences.edit { putInt(VIDEO_VIEWS + videoId, sharedPreferences.getInt(VIDEO_VIEWS + videoId, 0) + 1) }

    /** Remembers the chosen subtitles by language (or label); null turns subtitles off. */
    fun setTextTrackId(languageOrLabel: String?) = sharedPreferences.edit { putString(TEXT_TRACK, languageOrLabel.orEmpty()) }

    /** The id of the remembered subtitles among [textTracks]; [defaultTrack]'s while none was ever chosen. */
    fun getTextTrackId(textTracks: List<TextTrack>, defaultTrack: TextTrack?): String? =
        if (sharedPreferences.contains(TEXT_TRACK)) getSelectedTrack(textTracks)?.id else defaultTrack?.id

    fun getSelectedTrack(textTracks: List<TextTrack>): TextTrack? {
        // A missing or empty stored value returns null. setTextTrackId stores an empty string for
        // null, so this case means subtitles were turned off rather than never chosen, and
        // getTextTrackId then returns null instead of the default track.
        val languageOrLabel = sharedPreferences.getString(TEXT_TRACK, null)?.takeIf { it.isNotEmpty() } ?: return null
        // Language code wins over label: with "en" stored, a track whose languageCode is "en" is
        // picked before one labelled "en". Returns null when neither matches.
        return textTracks.firstOrNull { it.languageCode == languageOrLabel } ?: textTracks.firstOrNull { it.label == languageOrLabel }
    }

    /** True only on the first call after installation. */
    fun firstTimeLaunchingApp(): Boolean {
        val firstTime = !sharedPreferences.getBoolean(LAUNCHED_BEFORE, false)
        // The flag is written only on the first call, so a second call returns false; until that
        // write, the default false reads as a first launch.
        if (firstTime) sharedPreferences.edit { putBoolean(LAUNCHED_BEFORE, true) }
        return firstTime
    }

    /** File name of the database that a previous version of the app used, if it recorded one. */
    fun getDatabaseName(): String? = sharedPreferences.getString(DATABASE_NAME, null)

    /**
     * These key strings name values already persisted on devices, and changing one leaves existing
     * values unread under the new key. SELECTED_SEASON and VIDEO_VIEWS are prefixes joined with an
     * id; for example, video 7 counts under "video_views_7".
     */
    companion object {
        const val PRODUCTION_URL = "https://api.streaming.example"
        internal const val FILE_NAME = "vhx_preferences"
        internal const val PRIVATE_OAUTH_TOKEN = "private_oauth_token"
        internal const val USER_ID = "user_id"
        private const val BLOCKED_USERS = "blocked_users"
        internal const val USER_EMAIL = "user_email"
        internal const val PREVIOUS_EMAIL = "previous_email"
        internal const val USER_NAME = "user_name"
        private const val NONE = "none"
        private const val BASE_URL = "base_url"
        private const val SUBSCRIPTION_EMAIL = "subscription_email"
        private const val STATUS_URL = "status_url"
        private const val DEVICE_ID = "device_id"
        private const val RANDOM_DEVICE_ID = "random_device_id"
        private const val BROWSING_ENABLED = "browsing_enabled"
        private const val SSO_ENABLED = "sso_enabled"
        private const val LAUNCHED_BEFORE = "launched_before"
        private const val DATABASE_NAME = "database_name"
        private const val UNSENT_RECEIPT_DATA = "unsent_receipt_data"
        private const val USER_SUBSCRIPTION_INFO = "user_subscription_info"
        private const val USE_LIGHT_THEME = "use_light_theme"
        private const val SELECTED_SEASON = "selected_season_"
        private const val PLAYBACK_SPEED = "playback_speed"
        private const val LOOP_VIDEOS = "loop_videos"
        private const val CONTINUOUS_PLAYBACK = "continuous_playback"
        private const val AUTOPLAY = "autoplay"
        private const val CHOSEN_THEME = "chosen_theme"
        private const val SHOW_PURCHASES_TIP = "show_purchases_tip"
        private const val SHOW_SWITCH_THEME_TIP = "show_switch_theme_tip"
        private const val VIDEO_VIEWS = "video_views_"
        private const val BACKGROUND_AUDIO = "background_audio"
        private const val TEXT_TRACK = "text_track"
        private const val DOWNLOAD_QUALITY = "download_quality"
        private const val SYNC_OVER_WIFI_ONLY = "sync_over_wifi_only"
    }
}
