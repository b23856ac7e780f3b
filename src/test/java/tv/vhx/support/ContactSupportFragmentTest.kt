/*
 * Exercises the contact-support form in ZendeskActivity under Robolectric. The Zendesk SDK is
 * pointed at the same StubOttServer that serves the app. The stub keeps submitted requests and
 * returns them as JSON at stub/support, so tests read that endpoint to prove what was or was not
 * sent. Each form test opens the issue picker and chooses its second entry before filling the
 * fields. The failure test repoints Zendesk at a gone/ path and destroys the activity, leaving a
 * toast as the only outcome to check.
 */
package tv.vhx.support

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import zendesk.core.Zendesk
import zendesk.support.Support

@RunWith(RobolectricTestRunner::class)
class ContactSupportFragmentTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        // Zendesk is initialised against the stub URL first, because Support.init takes the
        // initialised Zendesk instance.
        Zendesk.init(VHXApplication.context, server.url, "app", "client")
        Support.init(Zendesk)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs the tasks already queued on the main looper. Every UI action below is followed by it so
     * its effects are visible.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun `a request with its fields reaches the stub, an empty name or a malformed email is refused`() {
        val home = launchHome()
        settle(4000)
        home.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        settle(1000)
        (home.findViewById<ViewGroup>(R.id.settings_container).getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        val intent = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(ZendeskActivity::class.java, intent).setup().get()
        idle()
        fun field(id: Int) = activity.findViewById<EditText>(id)
        // Idles after the click so any validation error is set before it is read.
        fun send() { activity.findViewById<android.view.View>(R.id.sendButton).performClick(); idle() }
        // The string template turns a null error into the text "null", which keeps the comparison
        // a plain string match.
        fun error(id: Int) = "${activity.findViewById<TextInputLayout>(id).error}"
        activity.findViewById<android.view.View>(R.id.issueClickArea).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        idle()
        field(R.id.detailsField).setText("The video stops after one minute, every single time.")
        field(R.id.emailField).setText("fan@example")
        // The name is still empty here, and only the name error is asserted. The malformed email
        // is checked after the name is filled in.
        send()
        assertEquals(activity.getString(R.string.settings_contact_support_name_field_error), error(R.id.nameLayout))
        field(R.id.nameField).setText("Fan")
        send()
        assertEquals(activity.getString(R.string.general_invalid_email_error), error(R.id.emailLayout))
        // An empty JSON array shows that neither refused attempt reached the stub.
        assertEquals("[]", URL("${server.url}stub/support").readText().trim())

        field(R.id.emailField).setText("fan@example.com")
        send()
        val deadline = System.currentTimeMillis() + 5000
        // Sending is asynchronous, so the test polls for up to 5 s, idling the looper each time,
        // until a successful send finishes the activity.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle() }
        assertTrue(activity.isFinishing)
        // single fails on zero or several recorded requests, so this also shows that exactly one
        // request was stored.
        val request = JsonParser.parseString(URL("${server.url}stub/support").readText()).asJsonArray.single().asJsonObject
        assertEquals("fan@example.com", request.getAsJsonObject("requester")["email"].asString)
        assertTrue(request["subject"].asString.contains("Fan"))
        assertTrue(request["description"].asString.startsWith("The video stops"))
        // The custom field matched by that id carries the issue chosen in the picker.
        assertEquals("account_issue", request.getAsJsonArray("custom_fields").first { it.asJsonObject["id"].asLong == 360016862014L }.asJsonObject["value"].asString)
    }

    @Test
    fun `a request failing after the form is gone only says so`() {
        val intent = Intent(VHXApplication.context, ZendeskActivity::class.java).putExtra(ZendeskHelper.OPEN_CONTACT_SUPPORT, true)
        val controller = Robolectric.buildActivity(ZendeskActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        activity.findViewById<android.view.View>(R.id.issueClickArea).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        idle()
        activity.findViewById<EditText>(R.id.nameField).setText("Fan")
        activity.findViewById<EditText>(R.id.emailField).setText("fan@example.com")
        activity.findViewById<EditText>(R.id.detailsField).setText("The video stops after one minute, every single time.")
        // Zendesk is reinitialised against a gone/ path after the form is filled, so the coming
        // request fails.
        Zendesk.init(VHXApplication.context, "${server.url}gone/", "app", "client")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        // Destroying the activity right after the click leaves no form to show the failure on.
        controller.pause().stop().destroy()
        val deadline = System.currentTimeMillis() + 5000
        // Polls up to 5 s for any toast to appear, then compares its text with the generic error
        // title.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle() }
        assertEquals(activity.getString(R.string.item_details_generic_title_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `back on the form closes the support screen`() {
        val intent = Intent(VHXApplication.context, ZendeskActivity::class.java).putExtra(ZendeskHelper.OPEN_CONTACT_SUPPORT, true)
        val activity = Robolectric.buildActivity(ZendeskActivity::class.java, intent).setup().get()
        idle()
        // Back is sent through the dispatcher while the form is the current screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }
}
