/*
 * Base for TV screens that host one content fragment supplied by a subclass. onCreate applies the
 * browse theme, inflates the layout, and shows a QA server ribbon when one is in use. It then adds
 * the content fragment under a fixed tag, but only if none exists. Directly after that, it may
 * cover the content with a welcome gate, depending on login state and the brand's gate policy.
 * signOut clears the session and restarts the app from this activity.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.stackTag
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

abstract class BaseTvActivity: AppCompatActivity() {

    private var isAuthenticated = false

    companion object {
        private const val CONTENT_FRAGMENT_TAG = "BaseTvActivity.ContentFragment"
        private const val ERROR_FRAGMENT_TAG = "BaseTvActivity.ErrorFragment"
    }

    @get:LayoutRes
    open val layoutContentId: Int
        get() = R.layout.activity_tv_base

    abstract fun instantiateContentFragment(): Fragment

    fun getContentFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so that the inflated views pick it up.
        setTheme(ThemeManager.tvBrowseThemeBasedOnLuminosity)

        isAuthenticated = VHXApplication.preferences.isLoggedIn

        setContentView(layoutContentId)
        //Debug ribbon
        if (VHXApplication.isUsingQaServer) {
            // The ribbon shows only if the layout has a serverInfo view; the base URL is formatted
            // into the resource string.
            findViewById<AppCompatTextView>(R.id.serverInfo)?.run {
                visibility = View.VISIBLE
                val info = getString(R.string.tv_qa_server_info)
                text = String.format(info, VHXApplication.preferences.baseUrl)
            }
        }

        commitContentFragment()
        // Brands that never gate mark browsing as enabled at once. The gate check has already run
        // by this point and returns false for this policy anyway.
        if (Branded.welcomeGatePolicy == Branded.WelcomeGatePolicy.never) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }
    }

    private fun commitContentFragment() {
        // After recreation the fragment manager restores the tagged content fragment, so it is
        // added only when missing. Any leftover error fragment is removed in the same transaction.
        if (getContentFragment() == null) {
            supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let { fragment ->
                    remove(fragment)
                }
                add(R.id.container, instantiateContentFragment(), CONTENT_FRAGMENT_TAG)
                setReorderingAllowed(true)
                // commitNow runs synchronously, so the content fragment is already in the
                // manager's list when the gate code hides visible fragments.
                commitNow()
            }

            // The gate is checked only when content was just added, so a recreated activity does
            // not stack a second gate.
            showWelcomeGateIfNeeded()
        }
    }

    private fun showWelcomeGateIfNeeded() {
        val shouldShowWelcomeGate = VHXApplication.preferences.let {
            // Only logged-out users can be gated. "always" always gates, "never" never does, and
            // "first_launch" gates until browsing has been enabled.
            !it.isLoggedIn && when (Branded.welcomeGatePolicy) {
                Branded.WelcomeGatePolicy.never -> false
                Branded.WelcomeGatePolicy.always -> true
                Branded.WelcomeGatePolicy.first_launch -> !VHXApplication.preferences.isBrowsingEnabled
            }
        }
        if (shouldShowWelcomeGate) {
            supportFragmentManager.beginTransaction().apply {
                val welcomeGate = WelcomeGateFragment()
                // Visible fragments, the content included, are hidden in the same back-stack
                // transaction that adds the gate. Popping it reverses the hide and reveals the
                // content again.
                supportFragmentManager.fragments.filter { !it.isHidden }.forEach(::hide)
                add(R.id.gate_container, welcomeGate, welcomeGate.stackTag)
                addToBackStack(welcomeGate.stackTag)
                setReorderingAllowed(true)
                commit()
            }
        }
    }

    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    fun updatePermission() {
        isAuthenticated = VHXApplication.preferences.isLoggedIn
    }
}
