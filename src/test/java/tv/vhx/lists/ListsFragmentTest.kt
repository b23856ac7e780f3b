package tv.vhx.lists

import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.signedInHome
import tv.vhx.home.settle
import tv.vhx.home.texts

@RunWith(RobolectricTestRunner::class)
class ListsFragmentTest {
    private val server = StubOttServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun `PH-9 the purchases page lists the product the viewer bought`() {
        VHXApplication.preferences.baseUrl = server.url
        server.control("stub/entitle?user=5001&product=20")
        val activity = signedInHome(HomeTabBarFragment.HomeTabBarItem.LISTS)
        activity.findViewById<TabLayout>(R.id.lists_tabs).getTabAt(ListsPagerAdapter.Tab.PURCHASES.ordinal)!!.select()
        settle(2000)
        val screen = texts(activity.window.decorView)
        assertTrue(screen.toString(), "The Long Road (Buy or Rent)" in screen)
    }
}
