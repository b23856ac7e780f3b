/*
 * Names the platform events as they are sent, and fixes the screen that some of them report,
 * overriding the caller's screen.
 */
package tv.vhx.api.analytics

/** Platform events that [AnalyticsClient] sends, by their event name. */
enum class PlatformEventType(val value: String) {
    ACCOUNT_CREATED("account_created"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    INSTALL("install"),
    NOTIFICATION_PROMPT_ACCEPTED("notification_prompt_accepted"),
    NOTIFICATION_PROMPT_CLOSED("notification_prompt_closed"),
    NOTIFICATION_PROMPT_TRIGGERED("notification_prompt_triggered"),
    PURCHASE_SELECTED("purchase_selected"),
    REGISTRATION_COMPLETED("registration_completed"),
    SCREEN("screen"),
    SEARCH("search"),
    SEARCH_ITEM_SELECTED("search_item_selected"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    VIDEO_DOWNLOAD_STARTED("video_download_started");

    /** The screen this event always happens on, whatever screen the caller passes. */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = when (this) {
        // An event tied to one screen returns that screen; the else branch gives null, so the
        // caller's screen is used.
        ACCOUNT_CREATED, COMMUNICATIONS_CONFIRMATION_VIEW, REGISTRATION_COMPLETED -> Screen.ACCOUNT_CREATION
        // A subscribe tap counts as Welcome Gate only when signed out; when signed in this gives
        // null.
        SUBSCRIBE_TAPPED -> Screen.WELCOME_GATE.takeIf { !isLoggedIn }
        SEARCH, SEARCH_ITEM_SELECTED -> Screen.SEARCH
        else -> null
    }
}
