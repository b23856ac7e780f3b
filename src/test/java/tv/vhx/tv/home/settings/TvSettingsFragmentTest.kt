/*
 * Drives the TV home activity to the settings tab for a signed-out viewer. It checks that the
 * settings grid offers LoginOrSubscribe but not Logout, and that choosing it shows the roadblock
 * gate. The stub server's URL becomes the base URL at construction, and it is stopped after each
 * test.
 */
package tv.vhx.tv.home.settings

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.tv.awaitMain
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.ui.access.RoadblockGateFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSettingsFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun signedOutSettingsOfferSignInWhichReachesTheGate() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val home = activity.getContentFragment() as TvHomeFragment
        // Tab index 3 is taken to be settings; the wait below only succeeds if mainFragment
        // becomes a TvSettingsFragment.
        home.setSelectedTab(3)
        lateinit var grid: TvSettingsGridFragment
        // The condition stores the first child TvSettingsGridFragment in grid as a side effect, so
        // grid is only read once this wait has returned.
        awaitMain {
            (home.mainFragment as? TvSettingsFragment)?.childFragmentManager?.fragments?.filterIsInstance<TvSettingsGridFragment>()
                ?.firstOrNull()?.also { grid = it }?.view != null
        }
        // The adapter fills asynchronously, so options are read only once it is non-empty.
        awaitMain { grid.adapter.size() > 0 }
        val options = (0 until grid.adapter.size()).map { grid.adapter.get(it) }
        assertTrue(options.toString(), Settings.LoginOrSubscribe in options && Settings.Logout !in options)

        // Calls the click handler directly with null view holder and row arguments; only the
        // clicked item is supplied.
        grid.onItemClicked(null, Settings.LoginOrSubscribe, null, null)
        // Passes once the activity holds a RoadblockGateFragment that is not hidden.
        awaitMain { activity.supportFragmentManager.fragments.any { it is RoadblockGateFragment && !it.isHidden } }
    }
}
