/*
 * Connects the app to the Zendesk support SDK and to an email fallback. The object's init sets up
 * the SDK on first access, so it has run before any function here. setOnZendesk keeps the SDK
 * identity in step with login state. openZendeskActivity starts the help screen that suits the
 * device type. openContactSupport shows a contact fragment, or else an email chooser whose subject
 * and body carry app and device details.
 */
package tv.vhx.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.fragment.app.FragmentActivity
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device
import zendesk.core.Zendesk
import zendesk.support.Support

object ZendeskHelper {
    // Extras
    const val OPEN_CONTACT_SUPPORT = "OPEN_CONTACT_SUPPORT"

    /**
     * Runs once, when the object is first accessed. It reads the help center URL, app id and OAuth
     * client id from string resources, and it skips setup if the SDK was already initialized.
     */
    init {
        if (!Zendesk.isInitialized()) {
            val zendeskUrl = VHXApplication.context.getString(R.string.zendesk_help_center_url)
            val zendeskId = VHXApplication.context.getString(R.string.zendesk_app_id)
            val zendeskClientId = VHXApplication.context.getString(R.string.zendesk_oauth_client_id)

            Zendesk.init(VHXApplication.context, zendeskUrl, zendeskId, zendeskClientId)
            Support.init(Zendesk)
        }
    }

    fun setOnZendesk() {
        if (VHXApplication.preferences.isLoggedIn) {
            val userName = VHXApplication.preferences.userName
            val email = VHXApplication.preferences.userEmail
            ZendeskActivity.ZendeskIdentity(userName, email).setOnZendesk()
        } else if (ZendeskActivity.lastIdentity?.isAnonymous != true) {
            ZendeskActivity.ZendeskIdentity(null, null).setOnZendesk()
        }
    }

    fun openZendeskActivity(context: Context, openContactSupport: Boolean = false) {
        try {
            // Phones get ZendeskActivity and every other device type gets the tablet activity; the
            // extra tells that screen whether to open contact support directly.
            val intent = when (Device.type) {
                Device.Type.PHONE -> Intent(context, ZendeskActivity::class.java)
                else -> Intent(context, ZendeskTabletActivity::class.java)
            }
            intent.putExtra(OPEN_CONTACT_SUPPORT, openContactSupport)
            context.startActivity(intent)
        } catch (ex: Exception) {
        }
    }

    fun openContactSupport(context: Context) {
        val activity = context as? FragmentActivity
        // Contexts that are not a FragmentActivity, and brands that opt out of Zendesk, fall back
        // to the email chooser. Otherwise the contact fragment replaces the container and joins
        // the back stack, so Back returns to the previous screen.
        if (activity == null || Branded.zendeskOptOut) {
            context.startActivity(openFeedbackEmailIntent())
        } else {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.container, ContactSupportFragment())
                .addToBackStack("ContactSupportFragment")
                .setReorderingAllowed(true)
                .commit()
        }
    }

    private fun openFeedbackEmailIntent(): Intent {
        return Intent(Intent.ACTION_SENDTO).let { intent ->
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(Branded.supportEmail))
            val subject = Branded.appName + " - Android " + VHXApplication.versionName
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                VHXApplication.res.getString(R.string.settings_contact_support_email_title, subject)
            )
            intent.putExtra(Intent.EXTRA_TEXT, supportEmailBody)
            Intent.createChooser(intent, null).apply {
                // NEW_TASK lets the chooser start from a non-activity context, which is one of the
                // fallback cases above.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
    }

    private val supportEmailBody: String
        get() {
            // Capitalizes only the first letter, e.g. "samsung" becomes "Samsung".
            val manufacturer = Build.MANUFACTURER.let { it.substring(0, 1).uppercase(Locale.getDefault()) + it.substring(1) }
            // trimMargin drops the blank first line, so the body opens with an empty line above
            // the placeholder message, then app, device, version and OS details below the dashed
            // separator.
            return """
                  |
                  |${VHXApplication.getString(R.string.settings_contact_support_email_placeholder_message)}
                  |- - -
                  |${Branded.appName}
                  |$manufacturer ${Build.MODEL}
                  |${VHXApplication.version}
                  |Android ${Build.VERSION.RELEASE}
                  """.trimMargin()
        }
}
