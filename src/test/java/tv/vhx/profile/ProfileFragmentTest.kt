/*
 * Drives the Profile tab against the stub server. It edits the name through its dialog and checks
 * the server's copy, signs out, signs in through the access gate, and recreates the home while a
 * sign-out dialog is open. This file's own tap searches shown dialogs before the activity's view
 * and then settles for a second, so each step sees the result of the one before.
 */
package tv.vhx.profile

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.homeController
import tv.vhx.home.launchHome
import tv.vhx.home.signInViewer
import tv.vhx.home.signedInHome
import tv.vhx.home.settle
import tv.vhx.home.texts
import tv.vhx.tv.home.OttDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val server = StubOttServer().start()

    @After
    fun tearDown() = server.stop()

    /** Clicks the shown view with [text], in a dialog or under [root]. */
    private fun tap(root: View, text: String) {
        // A view matches only if it is shown and its text equals the target. Children of a hidden
        // group are not shown either, so they never match.
        fun find(view: View): View? = if (view.isShown && (view as? TextView)?.text?.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Dialog windows come before root in the list, so a dialog's button wins over a view with
        // the same text behind it. firstNotNullOf throws if no window shows the text.
        var view = (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + root).firstNotNullOf(::find)
        // Climbs to the nearest clickable ancestor, since the matched text view itself may not
        // take clicks.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle(1000)
    }

    @Test
    fun `the name edit reaches the stub and sign out clears the session`() {
        VHXApplication.preferences.baseUrl = server.url
        val activity = signedInHome(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        val root = activity.window.decorView
        tap(root, "Demo Viewer")
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            findViewById<EditText>(R.id.edit_text)!!.setText("Demo Fan")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle(1000)
        // Reads the user back from the server to check that the edit arrived.
        assertEquals("Demo Fan", RestClient.apiServices.me().blockingGet().userName)
        tap(root, "Sign Out")
        // Confirming sign-out clears both the logged-in flag and the stored customer.
        tap(root, "OK")
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertEquals(null, VHXApplication.preferences.customer)
    }

    @Test
    fun `signing in through the gate gives the profile tab its signed-in rows`() {
        VHXApplication.preferences.baseUrl = server.url
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = launchHome().also { settle(4000); it.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE); settle(1000) }
        val root = home.window.decorView
        assertFalse("Sign Out" in texts(root))
        // The gate opens over the home. Its Sign In step takes the email and password, and the
        // action button submits them.
        home.launchAccessGate()
        settle(1000)
        tap(root, "Sign In")
        home.findViewById<TextView>(R.id.step_email).text = "viewer@streaming.example"
        home.findViewById<TextView>(R.id.step_password).text = "demo-password"
        home.findViewById<TextView>(R.id.step_action).performClick()
        settle(1000)
        assertTrue(texts(root).containsAll(listOf("Demo Viewer", "Sign Out", "Delete Account")))
    }

    @Test
    fun `a dialog open when the home is made again closes instead of coming back empty`() {
        VHXApplication.preferences.baseUrl = server.url
        signInViewer()
        val controller = homeController().also { settle(4000); it.get().selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE); settle(1000) }
        tap(controller.get().window.decorView, "Sign Out")
        // Collects OttDialog fragments at any depth, because a dialog may be held by a child
        // fragment manager.
        fun FragmentManager.ottDialogs(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.ottDialogs() }.filterIsInstance<OttDialog>()
        // One dialog exists after tapping Sign Out; after the recreate, none may come back.
        assertEquals(1, controller.get().supportFragmentManager.ottDialogs().size)
        controller.recreate()
        settle(1000)
        assertEquals(0, controller.get().supportFragmentManager.ottDialogs().size)
    }
}
