package tv.vhx.support

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk

/** The help center and its articles (Zendesk); the support issue fills it in. */
open class ZendeskActivity : AppCompatActivity() {

    /** Who the support requests are sent as (anonymous without name and email). */
    data class ZendeskIdentity(val name: String?, val email: String?) {
        val isAnonymous: Boolean get() = name == null && email == null

        fun setOnZendesk() {
            Zendesk.identity = AnonymousIdentity(name, email)
            lastIdentity = this
        }
    }

    companion object {
        var lastIdentity: ZendeskIdentity? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        ZendeskHelper.setOnZendesk()
        // The form is this activity's only screen: popping it closes the activity.
        supportFragmentManager.addOnBackStackChangedListener { if (supportFragmentManager.backStackEntryCount == 0) finish() }
        if (savedInstanceState == null && intent.getBooleanExtra(ZendeskHelper.OPEN_CONTACT_SUPPORT, false)) {
            ZendeskHelper.openContactSupport(this)
        }
    }
}
