/*
 * Pairs each screen with its two analytics names. NONE has neither, so code that reads either name
 * must handle null.
 */
package tv.vhx.api.analytics

/** The app's screens as the analytics name them: [segmentValue] for platform events, [vxValue] for BigPicture. */
enum class Screen(val segmentValue: String?, val vxValue: String?) {
    NONE(null, null),
    ACCOUNT_CREATION("Account Creation", "account_creation"),
    BROWSE("Browse", "browse"),
    COLLECTION_DETAIL("Collection Detail", "collection"),
    CONCURRENT_LIMIT("Concurrent Limit", "concurrent_limit"),
    CONTACT_FORM("Contact Form", "contact_form"),
    FORGOT_PASSWORD("Forgot Password", "forgot_password"),
    HELP_CENTER("Help Center", "help_center"),
    LEGAL_POLICIES_LINKS("Legal Policies Links", "legal"),
    LIVE_EVENT("Live Event", "live_event"),
    METADATA_SEARCH("Metadata Search", "metadata_search"),
    SEARCH("Search", "search"),
    SETTINGS_MANAGE_SUBSCRIPTION("Manage Subscription", "manage_subscription"),
    /**
     * VIDEO_MOBILE and VIDEO_TV_DETAIL share the BigPicture name video, so BigPicture cannot tell
     * these two screens apart.
     */
    VIDEO_MOBILE("Video", "video"),
    VIDEO_TV_DETAIL("Video Detail", "video"),
    WELCOME_GATE("Welcome Gate", "welcome_gate")
}
