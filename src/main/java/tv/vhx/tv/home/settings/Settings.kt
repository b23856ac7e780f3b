/*
 * Describes the TV settings menu as a tree of singletons: groups hold ordered child entries, leaf
 * objects name actions handled elsewhere, and Option entries wrap a Preference to change. The two
 * main menus differ by sign-in state, the signed-out one starting with sign-in and
 * restore-purchase entries in place of account management. Titles are resolved from string
 * resources when each object is first initialised, so they follow the locale current at that
 * moment.
 */
package tv.vhx.tv.home.settings

import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication

/** The TV settings tree: groups of options, each opening a screen or dialog, or changing a [Preference]. */
sealed class Settings(val title: String) : Serializable {

    /**
     * Open so the main menus and named groups can extend it; options keeps display order.
     */
    open class Group(title: String, val options: List<Settings>) : Settings(title)

    /**
     * Both variants share the settings title, so only their option lists differ.
     */
    sealed class Main(options: List<Settings>) : Group(VHXApplication.getString(R.string.settings_title_text), options) {
        object SignedIn : Main(listOf(ManageAccount, ContinuousPlayback, LoopVideos, Support, Legal, Diagnostics))
        object SignedOut : Main(listOf(LoginOrSubscribe, RestorePurchase, ContinuousPlayback, LoopVideos, Support, Legal, Diagnostics))
    }

    object ManageAccount : Group(VHXApplication.getString(R.string.settings_option_manage_account_text), listOf(ManageDevices, DeleteAccount, Logout))
    /**
     * Its titles are fixed English text rather than string resources.
     */
    object QA : Group("QA", listOf(QaOption(Preference.server), QaOption(Preference.forceCTAsWhiteBackground)))

    object LoginOrSubscribe : Settings(VHXApplication.getString(R.string.settings_option_sign_in_or_subscribe_text))
    object Logout : Settings(VHXApplication.getString(R.string.settings_option_sign_out_text))
    object ManageDevices : Settings(VHXApplication.getString(R.string.general_manage_devices_button))
    object DeleteAccount : Settings(VHXApplication.getString(R.string.general_prompt_delete_account_title_text))
    object ManageSubscription : Settings(VHXApplication.getString(R.string.settings_option_manage_subscription_text))
    object RenewSubscription : Settings(VHXApplication.getString(R.string.subscription_subscribe_button))
    object RestorePurchase : Settings(VHXApplication.getString(R.string.subscription_restore_button))
    object Support : Settings(VHXApplication.getString(R.string.settings_option_support_text))
    object Legal : Settings(VHXApplication.getString(R.string.settings_terms_of_service_privacy_policy_dialog_title_tv_text))
    object Diagnostics : Settings(VHXApplication.getString(R.string.settings_option_diagnostics_text))

    /**
     * The title is taken from the preference's name, so the card always shows the preference's own
     * label.
     */
    sealed class Option(title: String, val preference: Preference) : Settings(title)
    object ContinuousPlayback : Option(Preference.continuousPlayback.name, Preference.continuousPlayback)
    object LoopVideos : Option(Preference.loopVideos.name, Preference.loopVideos)
    class QaOption(preference: Preference) : Option(preference.name, preference)
}
