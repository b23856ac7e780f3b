/*
 * Signs in against the local test server and checks the options sheet for comments on video 1001.
 * The signed-in user's own comment offers only Delete, while another user's comment offers Report
 * and Block or Unblock. The second test checks that a sheet open on the home screen is restored
 * with the same options when the activity is recreated. A `CommentsController` on
 * `Dispatchers.Unconfined` posts and pages comments, a listener object counts the refresh and
 * blocked-user callbacks the sheet triggers, and waits idle the main looper.
 */
package tv.vhx.comment

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.paging.PagingSource
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.controllers.CommentsController
import tv.vhx.home.homeController
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class CommentOptionsBottomSheetDialogTest {
    private val server = StubOttServer()
    /**
     * Incremented by the listener below; the assertions check exact counts, so each action must
     * trigger its callback exactly once.
     */
    private var refreshed = 0
    private var blockedUpdates = 0

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls up to 200 times with 25 ms sleeps and throws if `condition` never holds, unlike a
     * plain wait that returns silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out")
    }

    @Test
    fun sheetDeletesOwnCommentsReportsAndBlocksOthersOnTheStub() {
        // The token comes from a real password sign-in against the server; permissions are then
        // fetched so the session is complete before home launches.
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        AccessApiClient.updateUserPermissions().blockingGet()
        val activity = launchHome()
        // `Dispatchers.Unconfined` runs the controller's coroutines on the calling thread until
        // they first suspend.
        val controller = CommentsController(ItemContext(VimeoOTTApiClient.site(1).video(1001).get().blockingGet()), CoroutineScope(Dispatchers.Unconfined))
        // Posts "Mine" and waits up to 10 s for the result the controller hands to `queue::put`;
        // the polled value is not checked.
        LinkedBlockingQueue<CommentsController.Result>().also { queue -> controller.post("Mine", queue::put) }.poll(10, TimeUnit.SECONDS)
        // Each call loads a fresh first page of 20 comments straight from a new paging source, so
        // it reflects the server's current state.
        val comments = { runBlocking { (controller.createPagingSource().load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page).data.map { it.comment } } }
        val listener = object : CommentOptionsListener {
            override fun getFragment() = Fragment()
            override fun getCommentsController() = controller
            override fun refreshComments() { refreshed++ }
            override fun updateBlockedUsers() { blockedUpdates++ }
        }
        // Shows the sheet, idles once so its view exists, and maps each option row by its label
        // text; duplicate labels would keep only the last row.
        fun openSheet(comment: Comment): Map<String, View> {
            @Suppress("UNCHECKED_CAST")
            val sheet = CommentOptionsBottomSheetDialog(comment, activity.supportFragmentManager)
                .apply { setItemSelectedListener(listener.getOptionsListener() as (Any?) -> Unit); show() }
            ShadowLooper.idleMainLooper()
            val list = (sheet.requireView() as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
            return (0 until list.childCount).map { list.getChildAt(it) }
                .associateBy { it.findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() }
        }

        val mine = comments().single { it.content == "Mine" }
        // The user's own comment offers only Delete; clicking it must end in one `refreshComments`
        // call.
        openSheet(mine).let { assertEquals(setOf("Delete"), it.keys); it.getValue("Delete").performClick() }
        waitFor { refreshed == 1 }
        // After the delete, the remaining comments are ids 3 and 1, in that order.
        assertEquals(listOf(3L, 1L), comments().map { it.id })

        val kims = comments().single { it.id == 1L }
        openSheet(kims).let { assertEquals(setOf("Report", "Block Kim"), it.keys); it.getValue("Report").performClick() }
        // The server's control endpoint lists the reported comment ids; spaces are stripped before
        // comparing with `[1]`.
        waitFor { server.control("stub/reports", "GET").replace(" ", "") == "[1]" }
        openSheet(kims).getValue("Block Kim").performClick()
        // Blocking Kim stores the author id 5101 in preferences and calls `updateBlockedUsers`
        // once.
        assertEquals(setOf("5101"), VHXApplication.preferences.blockedUsers())
        assertEquals(1, blockedUpdates)
        // A freshly opened sheet for the same comment now offers Unblock instead of Block.
        assertEquals(setOf("Report", "Unblock Kim"), openSheet(kims).keys)
    }

    @Test
    fun anOpenSheetIsShownAgainWithItsCommentWhenTheHomeIsCreatedAgain() {
        // Enables browsing before building the home controller, then waits 4 s for home to settle.
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = homeController()
        settle(4000)
        val controller = CommentsController(ItemContext(VimeoOTTApiClient.site(1).video(1001).get().blockingGet()), CoroutineScope(Dispatchers.Unconfined))
        val kims = runBlocking { (controller.createPagingSource().load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page).data }
            .map { it.comment }.single { it.id == 1L }
        // Shown on the home activity's fragment manager so that recreating the activity restores
        // it.
        CommentOptionsBottomSheetDialog(kims, home.get().supportFragmentManager).show()
        ShadowLooper.idleMainLooper()

        home.recreate()
        settle(500)
        // `single()` asserts that exactly one restored sheet exists after `recreate`. Its options
        // must match those for another user's comment: Report then Block Kim.
        val sheet = home.get().supportFragmentManager.fragments.filterIsInstance<CommentOptionsBottomSheetDialog>().single()
        val list = (sheet.requireView() as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        assertEquals(listOf("Report", "Block Kim"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() })
    }
}
