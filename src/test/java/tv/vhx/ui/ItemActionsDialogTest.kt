/*
 * Signs a viewer in against the stub server and opens the item actions sheet for collection 230.
 * It checks that My List add and remove reach the stub, that Share sends the item's page URL, and
 * that Share disappears when the made-for-kids flag resource is true. setUp stores an OAuth token
 * before refreshing permissions and launching home. openSheet shows the dialog, lays out its list
 * by hand and maps each row's label to its view.
 */
package tv.vhx.ui

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.controllers.ItemActionsController
import tv.vhx.home.launchHome
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ItemActionsDialogTest {
    private val server = StubOttServer()
    private val site = VimeoOTTApiClient.site(1)
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        // The token is stored first, so the permission update that follows runs as the signed-in
        // viewer.
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        AccessApiClient.updateUserPermissions().blockingGet()
        activity = launchHome()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Up to 200 rounds: drain the main looper, check, then sleep 25 ms (about 5 seconds in all).
     * Throws AssertionError on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out")
    }

    /** Opens the sheet for the movie and returns its option rows by label. */
    private fun openSheet(movie: ItemContext<*>): Map<String, android.view.View> {
        ItemActionsDialog.showActionsDialog(activity, ItemActionsController { Screen.SEARCH }, movie)
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.preferences_list)
        waitFor { list.adapter != null }
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. The tall box makes room for every row.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Starts at adapter position 1, so the first position is not collected as an option row.
        val rows = (1 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows are returned only once each has a click listener, so performClick on them has an
        // effect.
        waitFor { rows.all { it.hasOnClickListeners() } }
        // Keyed by label text; if two rows shared a label, only the last would remain.
        return rows.associateBy { it.findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() }
    }

    /**
     * Reads user 5001's list straight from the stub and compares the ids in order.
     */
    private fun waitForMyList(expected: List<Long>) = waitFor { site.user("5001").myListApi.items().blockingGet().items.map { it.id } == expected }

    @Test
    fun sheetTogglesMyListOnTheStubAndSharesTheItemUrlUnlessMadeForKids() {
        val movie = ItemContext(site.collection(230).get().blockingGet())

        val first = openSheet(movie)
        assertTrue("Share" in first.keys)
        first.getValue("Add to My List").performClick()
        waitForMyList(listOf(230L))
        // The sheet is reopened for each action so its labels reflect the updated My List state.
        openSheet(movie).getValue("Remove from My List").performClick()
        waitForMyList(emptyList())

        openSheet(movie).getValue("Share").performClick()
        ShadowLooper.idleMainLooper()
        // Drains every started activity and keeps the last. The actual send intent is read from
        // its EXTRA_INTENT, the way a chooser carries it.
        val shared = generateSequence { shadowOf(activity).nextStartedActivity }.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(movie.item.pageUrl, shared.getStringExtra(Intent.EXTRA_TEXT))

        val appContext = VHXApplication.context
        val base = appContext.resources
        // Reports true for branded_made_for_kids and defers every other boolean to the real
        // resources.
        @Suppress("DEPRECATION")
        val kidsResources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getBoolean(id: Int) = id == R.bool.branded_made_for_kids || super.getBoolean(id)
        }
        // Swaps the static VHXApplication.context by reflection so that code reading resources
        // through it sees the flag. The finally block restores it for later tests.
        val contextField = VHXApplication::class.java.getDeclaredField("context").apply { isAccessible = true }
        contextField.set(null, object : ContextWrapper(appContext) { override fun getResources() = kidsResources })
        try {
            // With the flag on, the sheet must show the same options as before, minus Share.
            assertEquals(first.keys - "Share", openSheet(movie).keys)
        } finally {
            contextField.set(null, appContext)
        }
    }
}
