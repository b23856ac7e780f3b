/*
 * Signs the viewer in against the stub server and launches the home. It then checks that the My
 * List action toggles collection 230 on the server, and that sharing starts a chooser carrying the
 * item's page URL. After each toggle, myListIdsAfter waits for that toggle's toast before reading
 * the server's list, so the second toggle only starts once the first has finished.
 */
package tv.vhx.controllers

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ItemActionsControllerTest {
    private val server = StubOttServer()
    private val site = VimeoOTTApiClient.site(1)

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    /** The stub's My List once the toggle's toast shows: by then the app's own list has the change too. */
    private fun myListIdsAfter(toast: String): List<Long> {
        // Polls for about 5 seconds, 100 tries 50 ms apart, running the main looper each time so
        // the toast can be shown. If the toast never appears, the loop ends and the list is read
        // anyway, and the assertion reports the mismatch.
        for (attempt in 1..100) {
            ShadowLooper.idleMainLooper()
            if (ShadowToast.getTextOfLatestToast() == toast) break
            Thread.sleep(50)
        }
        // Reads user 5001's list straight from the server, not from the app.
        return site.user("5001").myListApi.items().blockingGet().items.map { it.id }
    }

    @Test
    fun myListToggledOnTheStubAndShareOpensTheItemUrl() {
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        AccessApiClient.updateUserPermissions().blockingGet()
        ShadowLooper.idleMainLooper()
        val activity = launchHome().also { settle(2000) } // the home's own My List load ends before the toggles
        val movie = ItemContext(site.collection(230).get().blockingGet())
        // The lambda gives the first Screen value; the test does not depend on which one it is.
        val controller = ItemActionsController { Screen.values().first() }
        assertTrue(ItemActionsController.Action.SHARE in ItemActionsController.getUnlockedActions(movie))

        // The first MY_LIST toggle adds the movie and the second removes it, and each change is
        // checked on the server.
        controller.perform(activity, movie, ItemActionsController.Action.MY_LIST, null)
        assertEquals(listOf(230L), myListIdsAfter("Added to My List"))
        controller.perform(activity, movie, ItemActionsController.Action.MY_LIST, null)
        assertEquals(emptyList<Long>(), myListIdsAfter("Removed from My List"))

        controller.perform(activity, movie, ItemActionsController.Action.SHARE, null)
        // Drains the started activities until none is left and keeps the last one, the chooser
        // started by SHARE.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(movie.item.pageUrl!!.startsWith("https://demo.streaming.example/"))
        assertEquals(movie.item.pageUrl, shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}
