/*
 * Exercises the comments controller against a local stub server and checks the comment screens of
 * a launched home. The first test posts, replies, reports and deletes, and reads the stub's
 * current comments through a new paging source on each call. The send helper turns the
 * controller's callbacks into blocking results. The other tests open a video page, tap into a
 * comment's replies, and check that the replies close, or fail nothing, as the page moves on.
 * setUp points the app's base URL at a freshly started server; tearDown resets the RxJava error
 * handler, closes the homes, then stops the server.
 */
package tv.vhx.comment

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.paging.PagingSource
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.CommentsController.Result
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.home.closeHomes
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class CommentsControllerTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server here.
     */
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    // the application's player outlives the test: closing the homes releases it, and their pages stop listening to it
    @After
    fun tearDown() {
        // The error handler set by repliesThatArriveAfterTheirViewIsGoneFailNothing is global to
        // RxJava, so it is dropped before the next test runs.
        RxJavaPlugins.reset()
        closeHomes()
        server.stop()
    }

    /**
     * Loads one page of up to 20 comments, without placeholders, through a new paging source, so
     * each call sees what the stub holds now. The cast fails the test if the load returns an error
     * instead of a page.
     */
    private fun CommentsController.page() = runBlocking {
        createPagingSource().load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page
    }.data.map { it.comment }

    /**
     * The controller's callback puts its result into a queue, and the caller waits up to 10
     * seconds for it. poll returns null on timeout, so the !! turns a callback that never comes
     * into a failure.
     */
    private fun send(action: ((Result) -> Unit) -> Unit): Result =
        LinkedBlockingQueue<Result>().also { queue -> action { queue.put(it) } }.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun commentsPageInAndPostedRepliedReportedDeletedOnTheStub() {
        val video = VimeoOTTApiClient.site(1).video(1001).get().blockingGet()
        val controller = CommentsController(ItemContext(video), CoroutineScope(Dispatchers.Unconfined))
        // Signed out, the stub's page lists comment 3 before comment 1, and posting answers
        // NeedPermission.
        assertEquals(listOf(3L, 1L), controller.page().map { it.id })
        assertEquals(Result.NeedPermission, send { controller.post("Hello", it) })

        // Signs the viewer in and refreshes their permissions, then runs the main looper so work
        // posted by that update has run before the next post.
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        AccessApiClient.updateUserPermissions().blockingGet()
        ShadowLooper.idleMainLooper()

        assertEquals(Result.Success, send { controller.post("Loved the ending", it) })
        // The newest comment heads the page, so the one just posted comes first.
        val posted = controller.page().first()
        assertEquals("Loved the ending", posted.content)
        val first = controller.page().single { it.id == 1L }
        assertEquals(Result.Success, send { controller.reply(first, "Me too", it) })
        // The new reply is listed after the stub's existing reply to comment 1.
        assertEquals(listOf("Agreed, the harbour scenes are beautiful.", "Me too"), controller.replies(first).blockingGet().map { it.content })

        assertEquals(Result.Success, send { controller.report(first, it) })
        // The stub's control endpoint lists the reported comment ids. Spaces are stripped so the
        // check does not depend on how the list is formatted.
        assertEquals("[1]", server.control("stub/reports", "GET").replace(" ", ""))
        assertEquals(Result.Success, send { controller.delete(posted, it) })
        // Once the posted comment is deleted, the page is back to the two stub comments.
        assertEquals(listOf(3L, 1L), controller.page().map { it.id })
    }

    @Test
    fun aCommentsRepliesCloseWhenThePlayerSkipsToTheNextVideo() {
        // Opens video 1001 by deep link, shows its comments tab, and taps a comment so its replies
        // open as a child fragment of the details page.
        val home = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/video/1001")))
        settle(3000)
        val details = home.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single()
        details.requireView().findViewById<View>(R.id.tab_comments).performClick()
        settle(500)
        tap(details.requireView(), "What a first episode!")
        settle(1000)
        assertTrue(details.childFragmentManager.fragments.any { it is CommentDetailFragment })
        // Skipping ahead makes the page show video 1002, and by then the old comment's replies
        // must be gone.
        details.requireView().findViewById<View>(R.id.btn_skip_next).performClick()
        settle(2000)
        assertEquals(1002L, details.model.videoContext.value?.item?.id)
        assertFalse(details.childFragmentManager.fragments.any { it is CommentDetailFragment })
    }

    @Test
    fun repliesThatArriveAfterTheirViewIsGoneFailNothing() {
        val errors = mutableListOf<Throwable>()
        // RxJava errors that reach the global handler are collected here, so they can be checked
        // instead of being thrown.
        RxJavaPlugins.setErrorHandler { errors += it }
        val home = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/video/1001")))
        settle(3000)
        val details = home.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single()
        // Builds a replies fragment for the first comment of the page's own controller; the
        // trailing lambda does nothing.
        val replies = CommentDetailFragment.newInstance(details.model.commentsController.value!!.page().first(), null) {}
        details.childFragmentManager.beginTransaction().add(R.id.video_info_container, replies).commitNow()
        // the view goes while the fragment stays, before the replies asked for by its view come back
        details.childFragmentManager.beginTransaction().detach(replies).commitNow()
        settle(1000)
        // Only IllegalStateExceptions fail the test; other errors routed to the handler are
        // ignored.
        assertEquals(emptyList<Throwable>(), errors.filterIsInstance<IllegalStateException>())
    }

    @Test
    fun anEmptyCommentCannotBeSent() {
        // The box is inflated on its own, with no activity, so updateText alone sets the button:
        // text of only spaces keeps it disabled.
        val box = CommentBoxLayoutBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))
        box.updateText("   ")
        assertFalse(box.sendButton.isEnabled)
        box.updateText("Nice")
        assertTrue(box.sendButton.isEnabled)
    }
}
