/*
 * Runs `BrowseViewModel` for site 1 against a local test server while signed in. It checks the
 * paged category rows, the featured row, the continue-watching row before and after a new play,
 * and the description shown in a featured collection cell. Setup points the preferences at the
 * server, stores the OAuth token from a password sign-in, and stores customer 5001, whose id
 * `play()` puts into the play-state URL. Values from flows and the paging differ are dispatched on
 * `Dispatchers.Main`, so each wait spins the Robolectric main looper until the expected value
 * arrives.
 */
package tv.vhx.browse

import android.widget.FrameLayout
import android.widget.TextView
import androidx.paging.AsyncPagingDataDiffer
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import tv.vhx.api.models.Customer
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class BrowseViewModelTest {
    /**
     * A new server per test instance; `tearDown` stops it after each test.
     */
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        VHXApplication.preferences.customer = Customer("5001", "viewer@streaming.example", "Viewer", null)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Records a play state for `videoId` by sending a bare PUT with timecode 1 and the stored
     * bearer token. The response is closed unread.
     */
    private fun play(videoId: Long) {
        val request = Request.Builder().url("${server.url}v4/users/5001/play_states/$videoId?timecode=1")
            .header("Authorization", "Bearer ${VHXApplication.preferences.privateOAuthToken?.accessToken}")
            .put(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** Waits, running the main looper, for the first value of the flow that matches. */
    private fun <T> Flow<T>.await(predicate: (T) -> Boolean = { true }): T {
        // A null `result` means no match yet, so a flow whose matching value is itself null is
        // never seen and ends in the timeout.
        var result: T? = null
        // `first(predicate)` suspends on the main dispatcher and only makes progress while the
        // loop below idles the main looper.
        val job = MainScope().launch { result = first(predicate) }
        // Gives up after about 10 s, checking every 10 ms. The job is cancelled either way, so no
        // collector outlives the call.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        job.cancel()
        return result ?: throw AssertionError("no value")
    }

    /**
     * Waits for the first non-null row, then for that row's items to satisfy `predicate`, which by
     * default means non-empty. It returns the row's category title with the item titles. The cast
     * throws if the first row is not a category row.
     */
    private fun Flow<BrowseRow?>.titles(predicate: (List<String?>) -> Boolean = { it.isNotEmpty() }): Pair<String?, List<String?>> {
        val row = filterNotNull().await() as BrowseRow.CategoryRow
        val items = row.itemsSource.flow.await { predicate(titles(it)) }
        return row.category.title to titles(items)
    }

    /**
     * Turns each row item into a comparable string; a see-more cell has no item, so it becomes the
     * literal "see more".
     */
    private fun titles(items: List<BrowseRowItem>) = items.map {
        when (it) {
            is BrowseRowItem.RowItem -> it.itemContext.item.title
            is BrowseRowItem.ExtraRowItem -> it.fileContext.item.title
            is BrowseRowItem.SeeMoreRowItem -> "see more"
        }
    }

    @Test
    fun featuredContinueWatchingAndCategoryRowsLoadAndRefresh() {
        // The play is recorded before the model exists, so the first resume-row load already
        // includes it.
        play(1002)
        val viewModel = BrowseViewModel(1)
        viewModel.reloadResumeRow()
        // The update callbacks do nothing because the test reads only `snapshot()`. Both
        // dispatchers are Main so that diffing runs on the looper that `await` drives.
        val differ = AsyncPagingDataDiffer(BrowseRow.CategoryRow.ItemCallback, object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {}
            override fun onRemoved(position: Int, count: Int) {}
            override fun onMoved(fromPosition: Int, toPosition: Int) {}
            override fun onChanged(position: Int, count: Int, payload: Any?) {}
        }, Dispatchers.Main, Dispatchers.Main)
        val submission = MainScope().launch { viewModel.categoriesFlow.collect { differ.submitData(it) } }
        // The load-state flow is used only as a tick source; the predicate checks `itemCount`, so
        // this returns once the first page is in the differ.
        differ.loadStateFlow.await { differ.itemCount > 0 }
        assertEquals(listOf("Food & Docs"), differ.snapshot().items.map { it.category.title })
        assertEquals(listOf("City Kitchen", "Bangkok Noodles", "The Long Road"), titles(differ.snapshot().items[0].itemsSource.flow.await()))
        assertEquals("Featured" to listOf("Northern Lights", "The Long Road", "Launch Night Live", "Staff Picks"), viewModel.featuredRowFlow.titles())
        assertEquals("Continue Watching" to listOf("The Frozen Harbour", "Bangkok Noodles"), viewModel.resumeRowFlow.titles())

        play(1012)
        viewModel.reloadResumeRow()
        // The `size == 3` predicate skips the earlier two-item list the flow may still hold. The
        // newly played video ("Mexico City Tacos") comes first.
        assertEquals("Continue Watching" to listOf("Mexico City Tacos", "The Frozen Harbour", "Bangkok Noodles"), viewModel.resumeRowFlow.titles { it.size == 3 })
        submission.cancel()
    }

    @Test
    fun featuredCollectionCellShowsTheCollectionsDescription() {
        // The playlist is fetched from the server through the site client, then bound to a holder
        // created for the featured view type without a RecyclerView.
        val playlist = BrandInteractor.siteApiClient.collection(240).get().blockingGet()
        val holder = BrowseRowItemsAdapter(true, ThumbnailType.DEFAULT, null)
            .onCreateViewHolder(FrameLayout(VHXApplication.context), BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType.ordinal) as BrowseRowItemViewHolder
        holder.bind(ItemContext(playlist))
        assertEquals("What the team is watching.", holder.itemView.findViewById<TextView>(R.id.browse_cell_description).text.toString())
    }
}
