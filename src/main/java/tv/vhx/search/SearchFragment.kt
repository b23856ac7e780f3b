/*
 * Drives the search screen from a view model shared with the activity. The query box and
 * suggestion rows send queries to the model, and its paged results and screen state flow back
 * while the view is STARTED. Video and collection results have their own adapters, swapped on one
 * RecyclerView by tab, and their refresh states are merged into one loading state for the model. A
 * query asked for before the view exists is held and replayed once the view is created. The
 * filters panel is a child fragment that back closes.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.search.filter.SearchFiltersFragment
import tv.vhx.ui.ItemActionsDialog

/** The Search tab: the query box with recent searches, the video and collection results in tabs, and the filters. */
class SearchFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the query, filters and results outlive this fragment's view.
     */
    private val model: SearchViewModel by activityViewModels()
    private val itemRouter = ItemRouter(Screen.SEARCH)
    private val itemActionsController = ItemActionsController { Screen.SEARCH }
    private val videoAdapter = SearchResultsAdapter(::onItemAction)
    private val collectionAdapter = SearchResultsAdapter(::onItemAction)
    /**
     * Holds the adapters whose refresh is loading, so Loading is reported until both are done.
     */
    private val loadingAdapters = mutableSetOf<SearchResultsAdapter>()
    /**
     * Holds a query asked for while there is no view.
     */
    private var pendingQuery: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val input = view.findViewById<EditText>(R.id.search_input)
        val results = view.findViewById<RecyclerView>(R.id.search_results)
        results.adapter = videoAdapter
        view.findViewById<TabLayout>(R.id.search_tabs).apply {
            addTab(newTab().setText(R.string.general_item_detail_videos_section_title_text))
            addTab(newTab().setText(R.string.search_collections_tab_text))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Both adapters keep receiving data; switching tabs only swaps which one is
                    // shown.
                    results.adapter = if (tab.position == 0) videoAdapter else collectionAdapter
                }
                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
        }
        // Returning true consumes the editor action, whatever the action id.
        input.setOnEditorActionListener { textView, _, _ -> search(textView.text.toString()); true }
        view.findViewById<View>(R.id.search_cancel_button).setOnClickListener {
            input.text = null
            model.clearFilters()
            model.clearQuery()
        }
        // The panel is added to the back stack under FILTERS_TAG so back removes it first.
        view.findViewById<View>(R.id.search_filters_button).setOnClickListener {
            childFragmentManager.beginTransaction()
                .add(R.id.search_filters_container, SearchFiltersFragment(), FILTERS_TAG)
                .addToBackStack(FILTERS_TAG)
                .commit()
        }
        listOf(videoAdapter, collectionAdapter).forEach { adapter ->
            adapter.addLoadStateListener { states ->
                if (states.refresh is LoadState.Loading) loadingAdapters += adapter else loadingAdapters -= adapter
                // Loading wins while any adapter is loading. For example, if videos finish while
                // collections still load, Loading is sent; when collections finish, their state is
                // sent.
                model.notifyLoadStateChange(if (loadingAdapters.isEmpty()) states.refresh else LoadState.Loading)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { model.videoPagingData.collectLatest { videoAdapter.submitData(it) } }
                launch { model.collectionPagingData.collectLatest { collectionAdapter.submitData(it) } }
                // The paging collectors are child coroutines so they run alongside this collect,
                // which suspends the block.
                model.searchScreenState.collect { render(it) }
            }
        }
        model.checkIfHasFilters()
        // Runs after the observers are set up, so a held query is searched with the view ready.
        pendingQuery?.let(::search)
    }

    override fun getScreen() = Screen.SEARCH

    /**
     * Returns true when the filters panel was popped; false lets the host handle back.
     */
    override fun onBackPressed() = childFragmentManager.popBackStackImmediate()

    override fun onDestroy() {
        super.onDestroy()
        // Released with the fragment, not with its view.
        itemActionsController.destroy()
    }

    /** Searches [query] and keeps it in the recent searches; waits for the view when it is not shown yet. */
    fun search(query: String) {
        val input = view?.findViewById<EditText>(R.id.search_input)
        // The held query is cleared once the view exists, so onViewCreated does not replay it
        // again.
        pendingQuery = if (input == null) query else null
        if (input == null) return
        // The box is only rewritten when its text differs, as when a suggestion is tapped.
        if (input.text.toString() != query) input.setText(query)
        // Blank queries still go to the model but are not kept as recent searches.
        if (query.isNotBlank()) RecentSearch.addRecentSearch(query)
        model.search(query)
    }

    private fun render(state: SearchViewModel.SearchScreenState) {
        val view = view ?: return
        listOf(R.id.search_tabs, R.id.search_results, R.id.search_cancel_button).forEach {
            // The tabs, the results and the cancel button share one flag.
            view.findViewById<View>(it).isVisible = state.showTabsAndCancel
        }
        view.findViewById<View>(R.id.search_empty_view).isVisible = state.showEmptySearchView
        view.findViewById<TextView>(R.id.search_filters_button).apply {
            isVisible = state.showFiltersButton
            // With 2 selected filters the label uses the count string; with 0 it uses the plain
            // one.
            text = if (state.selectedFiltersCount > 0) getString(R.string.search_filters_count_button, state.selectedFiltersCount)
            else getString(R.string.search_filters_button)
        }
        view.findViewById<LinearLayout>(R.id.search_suggestions).apply {
            isVisible = state.showSuggestions
            // The rows are rebuilt from the state on each render.
            removeAllViews()
            state.searchSuggestions.forEach { query ->
                addView(TextView(context).apply {
                    text = query
                    setOnClickListener { search(query) }
                    // A long tap deletes that recent search and consumes the event.
                    setOnLongClickListener { model.deleteRecentSearch(query); true }
                })
            }
        }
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
        const val FILTERS_TAG = "tv.vhx.search.filter.SearchFiltersFragment"
    }
}
