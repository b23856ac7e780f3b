/*
 * Lists the videos that match one metadata key and value, paged from
 * MetadataSearchVideosPagingSource into a SearchResultsAdapter. newInstance packs the query, the
 * source item's id and its analytics type into the arguments. startObserving must then be called,
 * and it waits until the fragment has started before building the Pager. Each created view binds
 * the adapter and a swipe-to-refresh spinner that follows the adapter's refresh load state, and
 * picking a result navigates through the item router.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.databinding.FragmentVideoListBinding
import tv.vhx.lists.Listable
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.search.SearchResultsAdapter
import tv.vhx.tv.data.MetadataSearchVideosPagingSource

/** The videos found by a metadata value (a cast member, a genre...) of the item it was opened from. */
class MetadataSearchFragment : Fragment() {

    private val itemRouter = ItemRouter(Screen.METADATA_SEARCH)
    /**
     * Made once per fragment rather than per view, so loaded pages survive the view being
     * recreated.
     */
    private val adapter = SearchResultsAdapter(::onItemAction)
    /**
     * Holds the listener added by the current view, so onDestroyView removes that same instance;
     * it starts as a no-op.
     */
    private var loadStateListener: (CombinedLoadStates) -> Unit = {}

    /** Starts loading the videos once the fragment is started. */
    fun startObserving() = lifecycleScope.launchWhenStarted {
        val args = requireArguments()
        // The factory makes a new paging source each time the pager needs one, for example on
        // refresh; missing query strings become empty rather than null.
        Pager(PagingConfig(PAGE_SIZE)) {
            MetadataSearchVideosPagingSource(args.getString(QUERY_KEY).orEmpty(), args.getString(QUERY_VALUE).orEmpty())
        }.flow.collectLatest { adapter.submitData(it.map { item -> Listable.Item(item) }) }
    }

    fun refreshIfEmpty() {
        // Reloads only when nothing is listed, leaving results already loaded alone.
        if (adapter.itemCount == 0) adapter.refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentVideoListBinding.inflate(inflater, container, false)
        binding.videoRecyclerView.adapter = adapter
        binding.swipeRefreshLayout.setOnRefreshListener { adapter.refresh() }
        // The spinner shows only during a refresh; appending more pages does not show it.
        loadStateListener = { binding.swipeRefreshLayout.isRefreshing = it.refresh is LoadState.Loading }
        adapter.addLoadStateListener(loadStateListener)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops it from writing to the destroyed view's binding.
        adapter.removeLoadStateListener(loadStateListener)
    }

    override fun onResume() {
        super.onResume()
        val args = requireArguments()
        // Sent on every resume; a missing item id reads as 0, and a value that is not an
        // AnalyticsItemType becomes null.
        AnalyticsClient.sendScreenEvent(Screen.METADATA_SEARCH, args.getLong(ITEM_ID), args.getSerializable(ITEM_TYPE) as? AnalyticsItemType)
    }

    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        // Only selections navigate, and only when the activity is a NavigationController; other
        // actions are ignored.
        if (action is VHXListItemHolder.ListItemAction.Selected)
            (activity as? NavigationController)?.navigateTo(itemRouter.getTargetFor(action.itemContext))
    }

    companion object {
        private const val PAGE_SIZE = 50
        private const val QUERY_KEY = "MetadataSearchFragment.queryKey"
        private const val QUERY_VALUE = "MetadataSearchFragment.queryValue"
        private const val ITEM_ID = "MetadataSearchFragment.itemId"
        private const val ITEM_TYPE = "MetadataSearchFragment.itemType"

        fun newInstance(searchableMetadata: SearchableMetadata, itemId: Long, analyticsType: AnalyticsItemType) =
            MetadataSearchFragment().apply {
                // The analytics type goes into the bundle as a value that onResume reads back with
                // getSerializable.
                arguments = bundleOf(
                    QUERY_KEY to searchableMetadata.queryKey,
                    QUERY_VALUE to searchableMetadata.queryValue,
                    ITEM_ID to itemId,
                    ITEM_TYPE to analyticsType
                )
            }
    }
}
