/*
 * Checks that the TV diagnostics screen shows a measured download speed when the speed test can
 * reach the stub server, and the connection-issue message when it cannot. A stub server is started
 * for each test instance, and the app's base URL is pointed at it. NDTTest's static duration and
 * server URL are set before each measurement and cleared in tearDown. speedShown builds a fresh
 * home activity and diagnostics fragment on every call, then polls the speed label until it leaves
 * the "calculating" text.
 */
package tv.vhx.tv.home.settings

import android.widget.TextView
import net.measurementlab.ndt7.android.NDTTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.awaitMain
import tv.vhx.tv.home.TvHomeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TVDiagnosticsFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() {
        server.stop()
        // NDTTest.serverUrl is static, so clearing it stops the stub URL from leaking into later
        // tests.
        NDTTest.serverUrl = null
    }

    private fun speedShown(): String {
        VHXApplication.preferences.isBrowsingEnabled = true
        val fragment = TVDiagnosticsFragment()
        Robolectric.buildActivity(TvHomeActivity::class.java).setup().get().navigateToFragment(fragment)
        awaitMain { fragment.view != null }
        val speed = fragment.requireView().findViewById<TextView>(R.id.tv_network_speed)
        val calculating = VHXApplication.getString(R.string.settings_option_diagnostics_tv_network_calculating)
        val deadline = System.currentTimeMillis() + 10_000
        // The result arrives asynchronously, so this drains the main looper and polls for up to 10
        // seconds; an empty or "calculating" label means the test is not done yet. On timeout the
        // current text is returned, so the caller's assertion fails and shows what was on screen.
        while ((speed.text == calculating || speed.text.isEmpty()) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return speed.text.toString()
    }

    @Test
    fun speedTestReportsMbpsFromTheServerAndAnErrorWhenTheServerIsDown() {
        NDTTest.durationMillis = 300
        NDTTest.serverUrl = "${server.url}speedtest/download?bytes=200000"
        val shown = speedShown()
        // The label must be digits, exactly two decimals and " Mbps", e.g. "12.34 Mbps"; the shown
        // text doubles as the failure message.
        assertTrue(shown, Regex("[0-9]+\\.[0-9]{2} Mbps").matches(shown))
        // A loopback port that should refuse connections, so the second speedShown call must end
        // on the connection-issue string.
        NDTTest.serverUrl = "http://127.0.0.1:1/speedtest/download"
        assertEquals(VHXApplication.getString(R.string.general_errors_connection_issue_message_error), speedShown())
    }
}
