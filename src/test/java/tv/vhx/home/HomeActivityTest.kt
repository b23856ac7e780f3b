/*
 * Launches the home against the stub server, with browsing enabled, and checks what the viewer
 * sees. Covered are: the splash giving way to the tabs and the catalog's rows; the theme tip
 * changing both the saved and the applied theme; a deep link opening its collection; and the cast
 * controls staying hidden when there is no cast manager. The server starts as the instance is
 * built, and setUp stores its URL before any home is launched.
 */
package tv.vhx.home

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment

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

    @Test
    fun `the launcher opens the splash, then the tabs on browse with the catalog's rows, and the theme tip switches the theme`() {
        // Keeps the controller so the activity can be read again at the end; controller.get() then
        // returns the home as it is after the theme change, even if it was created again.
        val controller = homeController()
        val activity = controller.get()
        // Right after setup the splash is still showing; after 4 seconds of looper time it has
        // gone.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        settle(4000)
        assertNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        val screen = texts(activity.window.decorView)
        assertTrue(screen.containsAll(listOf("Browse", "Search", "My Lists", "Profile")))
        assertTrue(screen.toString(), "Featured" in screen && "Northern Lights" in screen)

        // the app comes back to the front, as a device tells it (the tests' process lifecycle is not moved by the activities)
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // A stop followed by a start makes the app see a return to the foreground, after which the
        // theme tip is tapped.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        settle(1500)
        tap(activity.window.decorView, "Tap to try the other theme.")
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        settle(1000)
        assertEquals(R.style.LightAppTheme, VHXApplication.preferences.chosenTheme)
        // The attribute is resolved on the controller's current activity, so the check sees the
        // theme it now uses.
        val background = TypedValue().also { controller.get().theme.resolveAttribute(R.attr.appBackground, it, true) }
        assertEquals(activity.getColor(R.color.light_background), background.data)
    }

    @Test
    fun `a deep-link URL opens its collection`() {
        val activity = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.streaming.example/collection/200")))
        settle(4000)
        val details = activity.supportFragmentManager.fragments.filterIsInstance<CollectionDetailsFragment>().single()
        assertTrue(details.isVisible)
        assertTrue("Northern Lights" in texts(details.requireView()))
    }

    @Test
    fun `without Play services the cast button stays hidden and nothing fails`() {
        val activity = launchHome()
        settle(4000)
        // Without Play services no cast manager exists, and the cast menu item and the mini
        // controller must both stay hidden.
        assertNull(VHXApplication.castManager)
        val cast = activity.findViewById<Toolbar>(R.id.browse_toolbar).menu.findItem(R.id.action_cast)
        assertFalse(cast.isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.castMiniController).visibility)
    }
}
