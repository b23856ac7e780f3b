/*
 * Runs a search on every change to the query text. Each search cancels the running one, clears the
 * rows, and, for a non-blank query, loads the first page of videos and of collections off the main
 * thread. Each source that finds items becomes a ListRow of cards, ending with a view-all card
 * when its total exceeds what was loaded; when neither finds any, the no-results view is shown.
 * After each completed search an analytics event reports the elapsed time, the summed totals and
 * the query. The fragment serves as its own result provider and as a page of a
 * BrowseSupportFragment.
 */
package tv.vhx.tv.home.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxQueryType
import tv.vhx.databinding.TvSearchNoResultsBinding
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.search.data.CollectionsSearchPagingSource
import tv.vhx.tv.home.search.data.SearchPagingSource
import tv.vhx.tv.home.search.data.VideosSearchPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory.ContentType
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.ItemsRowPresenter
import tv.vhx.ui.item.ItemContext

/** The search page of the TV home: a videos row and a collections row for the query, or a no-results view. */
class TvSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider,
    BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Lets the enclosing BrowseSupportFragment host this fragment as one of its pages.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private val rowsAdapter = ArrayObjectAdapter(ItemsRowPresenter.getInstance())
    /**
     * The latest text, kept so onKeyDown can append to it and search can copy it.
     */
    private var query = ""
    /**
     * Only the most recent search job runs: each new query cancels the previous one before its
     * results can replace the rows.
     */
    private var searchJob: Job? = null
    private var noResults: View? = null

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewSelectedListener(TvSearchOnRowSelectedListener())
        setOnItemViewClickedListener(object : OnCardItemViewClickedListener() {
            override val itemRouter = ItemRouter(Screen.SEARCH)
            override val navigationController get() = activity as? NavigationController
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // The no-results view is added to the search fragment's own layout and stays hidden until
        // a completed search finds nothing.
        noResults = TvSearchNoResultsBinding.inflate(inflater, view, true).root.apply { isVisible = false }
        return view
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    override fun onQueryTextChange(newQuery: String): Boolean {
        query = newQuery
        search()
        return true
    }

    /**
     * Submitting behaves like a text change, so a submitted query cancels and reruns the same
     * search.
     */
    override fun onQueryTextSubmit(query: String): Boolean = onQueryTextChange(query)

    /** A letter typed while the results have the focus goes on to the query. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Non-printing keys such as arrows are left for the caller to handle.
        if (!event.isPrintingKey) return false
        // false takes the extended text into the search bar without submitting it.
        setSearchQuery(query + event.unicodeChar.toChar(), false)
        return true
    }

    private fun search() {
        // A local copy, so the coroutine and the analytics event use the text current when the
        // search started even if query changes meanwhile.
        val query = query
        searchJob?.cancel()
        // Old rows and the no-results view are cleared at once, so a blank query leaves an empty
        // page rather than stale results.
        rowsAdapter.clear()
        noResults?.isVisible = false
        if (query.isBlank()) return
        // Start time for the duration reported in the analytics event.
        val start = System.currentTimeMillis()
        searchJob = lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                listOfNotNull(
                    rowOf(R.string.general_item_detail_videos_section_title_text, VideosSearchPagingSource(query), ContentType.Search.Videos(query)),
                    rowOf(R.string.search_collections_section_title_text, CollectionsSearchPagingSource(query), ContentType.Search.Collections(query)),
                )
            }
            // This runs back on the main thread; the second of each pair is that source's total,
            // which the event sums.
            rowsAdapter.setItems(rows.map { it.first }, null)
            noResults?.isVisible = rows.isEmpty()
            AnalyticsClient.sendEvent(BigPictureEvent.Search(System.currentTimeMillis() - start, VxQueryType.UserInput, rows.sumOf { it.second }, query))
        }
    }

    /** The first items that [source] finds and their total, or null when it finds none. */
    private suspend fun rowOf(title: Int, source: SearchPagingSource, contentType: ContentType.Search): Pair<ListRow, Int>? {
        // Asks for VIEW_ALL_POSITION items, and take caps the list at that count even if the
        // source returns more.
        val page = source.load(PagingSource.LoadParams.Refresh(null, ItemsRowAdapter.VIEW_ALL_POSITION, false))
        val items = (page as? PagingSource.LoadResult.Page)?.data?.take(ItemsRowAdapter.VIEW_ALL_POSITION)
        if (items.isNullOrEmpty()) return null
        // total counts all matches and decides the view-all card: with 12 loaded of 40 found the
        // card is added, with 7 of 7 it is not.
        val total = source.count.value
        val cards = items.map { CardPresenter.CardItem.Item(ItemContext(it)) } +
            listOfNotNull(CardPresenter.CardItem.ViewAll.Search(contentType).takeIf { total > items.size })
        val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(cards) }
        // The total travels with the row so search can sum the totals for analytics.
        return ListRow(HeaderItem(getString(title)), adapter) to total
    }
}
