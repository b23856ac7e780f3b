/*
 * Shows three swipeable pages under tabs: My List, downloads and purchases, each backed by an
 * adapter this fragment owns. While the view is at least STARTED, it streams paged My List and
 * purchase rows when a user id is stored. It always streams the offline video list from the view
 * model. Item taps go through the router or the item actions dialog. Login changes empty or reload
 * the two online lists.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.lists.offline.OfflineListViewModel
import tv.vhx.lists.offline.OfflineVideosAdapter
import tv.vhx.lists.tvod.PurchasesDataSource
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.search.SearchResultsAdapter
import tv.vhx.tv.data.MyListItemsPagingSource
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.download.DLManager
import tv.vhx.video.VideoDetailsFragment

/** The Lists tab: My List, the downloads and the purchases, a page each. */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    private val offlineModel: OfflineListViewModel by viewModels { OfflineListViewModel.Factory(DLManager.downloadManager) }
    private val itemRouter = ItemRouter(Screen.NONE)
    /**
     * Changing My List from the actions dialog reloads the My List page.
     */
    private val itemActionsController = ItemActionsController(onMyListChanged = { myListAdapter.refresh() }) { Screen.NONE }
    private val myListAdapter = SearchResultsAdapter(::onItemAction)
    private val purchasesAdapter = SearchResultsAdapter(::onItemAction, R.string.library_purchases_empty_state_message_text)
    /**
     * Tapping a download opens its video details. The state icon and cancel actions are handed to
     * the view model.
     */
    private val offlineAdapter = OfflineVideosAdapter(
        onVideoClicked = { (activity as? NavigationController)?.navigateTo(VideoDetailsFragment.newInstance(it.video.id).toNavigationTarget(VideoDetailsFragment.TAG)) },
        onDownloadButtonClicked = { offlineModel.onDownloadButtonClicked(it) },
        onCancelClicked = { offlineModel.cancelDownload(it) },
    )
    private var pager: ViewPager2? = null

    /**
     * Maps the pager position to a Tab by ordinal, so position 1 is OFFLINE. Before the pager
     * exists it reports MY_LIST.
     */
    val selectedTab: ListsPagerAdapter.Tab
        get() = ListsPagerAdapter.Tab.values()[pager?.currentItem ?: 0]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.lists_pager).also { pager = it }
        // The page order must match the Tab enum order, because both the tab titles and
        // selectedTab index Tab.values() by pager position.
        pager.adapter = ListsPagerAdapter(listOf(myListAdapter, offlineAdapter, purchasesAdapter))
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.lists_tabs), pager) { tab, position ->
            tab.setText(ListsPagerAdapter.Tab.values()[position].title)
        }.attach()
        viewLifecycleOwner.lifecycleScope.launch {
            // Each time the view comes back to STARTED the block restarts with new Pagers, so the
            // online lists load again from the first page.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (VHXApplication.preferences.userId != null) {
                    // The paging collectors run as child coroutines so they proceed alongside the
                    // offline collect below, which suspends this block.
                    launch {
                        // My List pages hold bare items, which are wrapped as Listable rows for
                        // the shared results adapter.
                        Pager(PagingConfig(PAGE_SIZE)) { MyListItemsPagingSource() }.flow
                            .map { page -> page.map<_, Listable> { Listable.Item(it) } }
                            .collectLatest { myListAdapter.submitData(it) }
                    }
                    launch { Pager(PagingConfig(PAGE_SIZE)) { PurchasesDataSource() }.flow.collectLatest { purchasesAdapter.submitData(it) } }
                }
                offlineModel.offlineListState.collect { offlineAdapter.submitList(it.videos) }
            }
        }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        if (!isAuthenticated) {
            // The lifecycle overload submits without suspending, so both lists empty at once on
            // sign out.
            myListAdapter.submitData(lifecycle, PagingData.empty())
            purchasesAdapter.submitData(lifecycle, PagingData.empty())
        } else if (view != null) {
            myListAdapter.refresh()
            purchasesAdapter.refresh()
        }
    }

    // My List may have changed elsewhere while the tab was hidden
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) myListAdapter.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller lives as long as the fragment, not its view, so it is released here.
        itemActionsController.destroy()
    }

    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected ->
                (activity as? NavigationController)?.navigateTo(itemRouter.getTargetFor(action.itemContext))
            is VHXListItemHolder.ListItemAction.OptionsSelected ->
                ItemActionsDialog.showActionsDialog(requireContext(), itemActionsController, action.itemContext)
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
