/*
 * A BrowseSupportFragment with four PageRow headers. Their ids 0 to 3 are both their positions and
 * the keys PageFactory switches on. The explore page reuses a single paging adapter fed with the
 * categories of the activity-scoped TvBrowseViewModel. After each page update, rows without a job
 * are bound in this fragment's lifecycle scope so their items load. setSelectedTab maps a header
 * id to a position.
 */
package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.presenter.ItemsRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/** The TV home: headers for its pages (explore rows of the categories, search, library, settings). */
class TvHomeFragment : BrowseSupportFragment() {

    private val browseViewModel: TvBrowseViewModel by activityViewModels()
    /**
     * Held by the fragment, so the explore page that PageFactory creates shows the rows already
     * loaded here.
     */
    private val exploreRows = PagingObjectAdapter<CollectionItemsListRow>(ItemsRowPresenter.getInstance())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headersState = HEADERS_ENABLED
        // Every PageRow header gets its page fragment from PageFactory.
        mainFragmentRegistry.registerFragment(PageRow::class.java, PageFactory())
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            val titles = listOf(R.string.tv_home_explore_text, R.string.tv_home_search_text, R.string.tv_home_library_text, R.string.settings_title_text)
            // Each id is its index: 0 explore, 1 search, 2 library, 3 settings. This order must
            // match the branches of PageFactory.
            setItems(titles.mapIndexed { id, title -> PageRow(HeaderItem(id.toLong(), getString(title))) }, null)
        }
        lifecycleScope.launch {
            // Runs in its own child launch because the pages-updated collection below never
            // returns.
            launch { browseViewModel.categoriesFlow.collectLatest(exploreRows::submitData) }
            exploreRows.getOnPagesUpdatedFlow().collect {
                // Rows that already hold a job are skipped, so each update binds only rows not yet
                // bound, and their loads are tied to this fragment's lifecycle.
                exploreRows.getItems().filter { it.job == null }.forEach { it.onBind(lifecycleScope) }
            }
        }
    }

    /** Shows the page of [tabId]; its position, or -1 if there is none. */
    fun setSelectedTab(tabId: Long): Int {
        // For example, tabId 2 gives position 2, the library. An unknown id gives -1 and leaves
        // the selection as it was.
        val position = (0 until adapter.size()).indexOfFirst { (adapter.get(it) as Row).id == tabId }
        if (position != -1) setSelectedPosition(position)
        return position
    }

    private inner class PageFactory : FragmentFactory<Fragment>() {
        /**
         * Ids 0, 1 and 2 give explore, search and library; any other id gives settings.
         */
        override fun createFragment(row: Any?): Fragment = when ((row as Row).id) {
            // The explore page is a rows fragment on the shared exploreRows adapter, with clicks
            // routed for the BROWSE screen.
            0L -> RowsSupportFragment().apply {
                adapter = exploreRows
                onItemViewClickedListener = object : OnCardItemViewClickedListener() {
                    override val itemRouter = ItemRouter(Screen.BROWSE)
                    override val navigationController get() = activity as? NavigationController
                }
            }
            1L -> TvSearchFragment()
            2L -> TvLibraryFragment()
            else -> TvSettingsFragment()
        }
    }
}
