package tv.vhx.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val server = StubOttServer().start()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
        VHXApplication.preferences.isBrowsingEnabled = true
    }

    @After
    fun tearDown() = server.stop()

    private fun launch(intent: Intent = VHXApplication.context.packageManager.getLaunchIntentForPackage(VHXApplication.context.packageName)!!) =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

    private fun settle(millis: Long) = repeat((millis / 100).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `PH-1 the launcher opens the splash, then the tabs on browse with the catalog's rows`() {
        val activity = launch()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        settle(4000)
        assertNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        val screen = texts(activity.window.decorView)
        assertTrue(screen.containsAll(listOf("Browse", "Search", "My Lists", "Profile")))
        assertTrue(screen.toString(), "Featured" in screen && "Northern Lights" in screen)
    }

    @Test
    fun `PH-15 without Play services the cast button stays hidden and nothing fails`() {
        val activity = launch()
        settle(4000)
        assertNull(VHXApplication.castManager)
        val cast = activity.findViewById<Toolbar>(R.id.browse_toolbar).menu.findItem(R.id.action_cast)
        assertFalse(cast.isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.castMiniController).visibility)
    }
}
