/*
 * Reads the build's branding settings from app resources through VHXApplication.res: the site and
 * product ids, the store and welcome-gate policy, feature flags, links and OAuth client values.
 * Every property except subscriptions is a getter that reads its resource again on each access.
 * subscriptions is a shared mutable map that callers fill and read.
 */
package tv.vhx.util

import tv.vhx.R
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.VHXApplication

/** The site this build is branded for and its options, read from `res/values/branded.xml`. */
object Branded {

    /**
     * The entry names are lower case so that valueOf matches the resource string exactly.
     */
    @Suppress("EnumEntryName")
    enum class WelcomeGatePolicy { never, always, first_launch }

    enum class StoreType(val value: String) { GOOGLE("google"), AMAZON("amazon") }

    private val res get() = VHXApplication.res

    /** The site's subscription products by id, as the app has loaded them. */
    val subscriptions = mutableMapOf<Long, OTTProduct>()

    val siteId: Int
        get() = res.getInteger(R.integer.branded_site_id)

    /**
     * The resource is an integer, widened to Long.
     */
    val productId: Long
        get() = res.getInteger(R.integer.branded_product_id).toLong()

    val freeSubscriptionId: Long
        get() = res.getInteger(R.integer.branded_free_subscription_id).toLong()

    val platformId: Int
        get() = res.getInteger(R.integer.branded_platform_id)

    val appName: String
        get() = res.getString(R.string.app_name)

    val ottVersion: String
        get() = VHXApplication.versionName

    val oauthClientId: String
        get() = res.getString(R.string.branded_oauth_client_id)

    val oauthClientSecret: String
        get() = res.getString(R.string.branded_oauth_client_secret)

    /**
     * valueOf matches entry names such as GOOGLE, not value, and it throws on any other string.
     */
    val storeType: StoreType
        get() = StoreType.valueOf(res.getString(R.string.branded_store_type))

    /**
     * Like storeType, an unknown string makes valueOf throw.
     */
    val welcomeGatePolicy: WelcomeGatePolicy
        get() = WelcomeGatePolicy.valueOf(res.getString(R.string.branded_welcome_gate_policy))

    val isFree: Boolean
        get() = res.getBoolean(R.bool.branded_is_free)

    val freeTrial: Boolean
        get() = res.getBoolean(R.bool.branded_free_trial)

    val disableSignUp: Boolean
        get() = res.getBoolean(R.bool.branded_disable_sign_up)

    val hasRestoreButton: Boolean
        get() = res.getBoolean(R.bool.branded_has_restore_button)

    val madeForKids: Boolean
        get() = res.getBoolean(R.bool.branded_made_for_kids)

    val isTestSite: Boolean
        get() = res.getBoolean(R.bool.branded_is_test_site)

    val enableAnalyticsTools: Boolean
        get() = res.getBoolean(R.bool.branded_enable_analytics_tools)

    val zendeskOptOut: Boolean
        get() = res.getBoolean(R.bool.branded_zendesk_opt_out)

    val helpUrl: String
        get() = res.getString(R.string.branded_help_url)

    val termsOfServiceUrl: String
        get() = res.getString(R.string.branded_terms_of_service_url)

    val privacyPolicyUrl: String
        get() = res.getString(R.string.branded_privacy_policy_url)

    val supportEmail: String
        get() = res.getString(R.string.branded_support_email)

    /**
     * An empty resource string becomes null.
     */
    val branchKey: String?
        get() = res.getString(R.string.branded_branch_key).ifEmpty { null }

    /**
     * Returns the color resource id, not a resolved color value.
     */
    val focusColor: Int
        get() = R.color.focus_color
}
