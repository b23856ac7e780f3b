/*
 * Shows the search filters as one flat list held by a single ConcatAdapter, with one
 * SearchFiltersAdapter header per filter. Clicking a header expands it by inserting a nested
 * ConcatAdapter (loading row, paged options, empty row) right after it, and collapses any other
 * expanded header. The activity-scoped SearchViewModel loads filters, stores selections and emits
 * FiltersScreenState. That state, collected only while the view is RESUMED, drives visibility,
 * selection counts, the results button and the clear badge. Options adapters are cached per
 * filter, so collapsing and re-expanding reuses the same adapter.
 */
package tv.vhx.search.filter

import android.os.Bundle
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.databinding.FragmentFiltersBinding
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.search.SearchViewModel
import tv.vhx.util.adapters.pagination.DelayedLoadStateAdapter

class SearchFiltersFragment : Fragment() {
    /**
     * Scoped to the activity, so filter selections live in the same SearchViewModel instance that
     * any other fragment of this activity gets.
     */
    internal val model: SearchViewModel by viewModels(ownerProducer = { requireActivity() })

    /**
     * Keyed by filter, so a re-expanded filter reuses its adapter and paged data instead of
     * launching another collection.
     */
    private val filterOptionsAdapterMap = hashMapOf<SearchFilter, SearchFilterOptionsAdapter>()
    /**
     * Holds one listener per filter, so the one registered by an earlier expansion can be removed
     * before a new one is added.
     */
    private val loadStateListeners = hashMapOf<SearchFilter, (CombinedLoadStates) -> Unit>()
    /**
     * Top-level children are headers plus, at most, one nested ConcatAdapter placed directly after
     * the expanded header.
     */
    private val filtersAdapter = ConcatAdapter()

    private var _binding: FragmentFiltersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; it throws outside that window.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, so it runs once per fragment instance rather than on every view
        // recreation.
        model.loadFilters()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFiltersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.filterList.adapter = filtersAdapter
        // The callback finds the header whose isExpanded is set and passes its filter to
        // onFilterClicked, which collapses it because it is already expanded.
        binding.filterList.addItemDecoration(ExpandedFilterItemDecoration(binding.filterList, filtersAdapter) {
            val adapter: SearchFiltersAdapter = filtersAdapter.adapters.first {
                it is SearchFiltersAdapter && it.isExpanded
            }.let { it as SearchFiltersAdapter }

            adapter.filter?.let(::onFilterClicked)
        })

        viewLifecycleOwner.run {
            lifecycleScope.launch {
                // Collection stops when the view leaves RESUMED and restarts on return, so the
                // latest state is applied again after resume.
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    model.collectFiltersScreenState(onState = filtersScreenStateCollector)
                }
            }
        }

        binding.backButton.setOnClickListener { parentFragmentManager.popBackStack() }
        binding.filterButton.setOnClickListener { parentFragmentManager.popBackStack() }
        binding.retryButton.setOnClickListener { model.loadFilters() }
        binding.clearButton.setOnClickListener { model.clearFilters() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Paging data is dropped only when the fragment itself ends, not when only its view is
        // recreated.
        model.clearFilterOptionsPagingDataMap()
    }

    internal fun onFilterClicked(filter: SearchFilter) {
        var index = filtersAdapter.adapters.indexOfFirst { it is SearchFiltersAdapter && it.filter == filter }

        val adapterCount = filtersAdapter.itemCount
        // ConcatAdapter returns a copy here, so after the insert below this list still names the
        // old options adapter at expandedIndex.
        val adapters = filtersAdapter.adapters

        var expandedIndex = -1
        // Finds the expanded header by looking for a nested adapter after it. Example: with
        // children [A, B, optsB, C], at i=1 adapters[2] is a ConcatAdapter, so expandedIndex
        // becomes 2.
        for (i in 0 until adapterCount - 1) {
            if (adapters[i + 1] is ConcatAdapter) {
                // Only collapse if it's not the current item being clicked
                if (i != index) {
                    (adapters[i] as SearchFiltersAdapter).isExpanded = false
                    filtersAdapter.notifyItemChanged(i, "expand_changed")
                }
                expandedIndex = i + 1
                break
            }
        }

        val adapter = adapters[index] as SearchFiltersAdapter
        // The clicked header was skipped above, so clicking an expanded header toggles it closed.
        adapter.isExpanded = !adapter.isExpanded

        if (adapter.isExpanded)
            // Inserting before removing keeps index valid for the insert. Clicking C in [A, B,
            // optsB, C] gives [A, B, optsB, C, optsC], then [A, B, C, optsC], and index drops from
            // 3 to 2.
            filtersAdapter.addAdapter(index + 1, createFilterOptionsAdapter(filter))

        if (expandedIndex != -1) {
            filtersAdapter.removeAdapter(adapters[expandedIndex])
            // Adjust the index because we just deleted an item above it
            if (expandedIndex < index) index--
        }

        // Redraws the clicked header with the same payload used for the collapsed one.
        filtersAdapter.notifyItemChanged(index, "expand_changed")
    }

    private fun createFilterOptionsAdapter(filter: SearchFilter): ConcatAdapter {
        // The apply block runs only when no cached adapter exists, so its collector is launched at
        // most once per cached filter.
        val adapter = filterOptionsAdapterMap[filter] ?: SearchFilterOptionsAdapter(filter) { _, filterOption ->
            model.onFilterOptionClicked(filter, filterOption)
        }.apply {
            // Seeds the checks from the model before any paged data or state emission arrives.
            setSelectedOptions(model.getSelectedFiltersOptions(filter))

            // Collect the filter options only within the RESUMED state
            viewLifecycleOwner.run {
                lifecycleScope.launch {
                    repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        model.collectFilterOptionsPagingData(filter, onPagingData = {
                            submitData(it)
                        })
                    }
                }
            }

            filterOptionsAdapterMap[filter] = this@apply
        }

        val loadPredicate: (LoadState) -> Boolean = { it is LoadState.Loading }
        // Both wrappers get the same loading predicate with different numbers. The first follows
        // refresh state and the second follows append state.
        val loadingAdapter = DelayedLoadStateAdapter(700L, loadPredicate)
        val emptySearchAdapter = DelayedLoadStateAdapter(1000L, loadPredicate)

        val loadStateDelay = 300L
        // Captured by this expansion's listener, so each call of this method debounces
        // independently.
        var loadStateJob: Job? = null

        adapter.apply {
            // Debounce load state changes before passing them to the state adapters
            val loadStateListener: (CombinedLoadStates) -> Unit = { loadStates ->
                loadStateJob?.cancel()
                loadStateJob = viewLifecycleOwner.lifecycleScope.launch {
                    // Only the last load state within 300 ms reaches the wrappers, because each
                    // new change cancels the pending job.
                    delay(loadStateDelay)
                    loadingAdapter.loadState = loadStates.refresh
                    emptySearchAdapter.loadState = loadStates.append
                }
            }
            // put returns the listener from a previous expansion, which is removed so stale
            // wrappers stop receiving updates.
            loadStateListeners.put(filter, loadStateListener)?.let { removeLoadStateListener(it) }
            addLoadStateListener(loadStateListener)
        }

        // The loading row sits above the options and the empty row below them.
        return ConcatAdapter(loadingAdapter, adapter, emptySearchAdapter)
    }

    //region State Collectors

    private val filtersScreenStateCollector = FlowCollector<SearchViewModel.FiltersScreenState> { state ->
        ((view as? ViewGroup)?.apply {
            // Animates the visibility changes made below in this pass.
            TransitionManager.beginDelayedTransition(this)
        })

        // On error only the retry button stays usable, and the early return skips every update
        // below.
        if (state.filtersLoadError != null) {
            binding.apply {
                filterProgress.visibility = View.GONE
                filterList.visibility = View.GONE
                filterButton.visibility = View.GONE
                retryButton.visibility = View.VISIBLE
                clearButton.apply {
                    isEnabled = false
                    animate().alpha(0.4f).start()
                }
            }

            return@FlowCollector
        }

        binding.retryButton.visibility = View.GONE

        binding.filterProgress.apply {
            visibility = when (state.isLoadingFilters) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }

        binding.filterList.apply {
            visibility = when (state.isLoadingFilters) {
                true -> View.GONE
                false -> View.VISIBLE
            }
        }

        // The headers are built from the first non-error state. Later emissions only refresh
        // counts and never add or remove headers.
        if (filtersAdapter.adapters.isEmpty()) {
            state.searchFilters.forEach {
                filtersAdapter.addAdapter(
                    SearchFiltersAdapter(it) { filter ->
                        onFilterClicked(filter)
                    }
                        .apply { setSelectedSubFiltersCount(state.selectedFilters[it]?.size ?: 0) }
                )
            }
        } else {
            filtersAdapter.adapters.forEach {
                if (it is SearchFiltersAdapter) it.setSelectedSubFiltersCount(state.selectedFilters[it.filter]?.size ?: 0)
                // Nested adapters hold the expanded filter's options. A filter missing from
                // selectedFilters gets an empty set, which clears its checks.
                if (it is ConcatAdapter) it.adapters.forEach { innerAdapter ->
                    if (innerAdapter is SearchFilterOptionsAdapter) {
                        val selectedOptions = state.selectedFilters[innerAdapter.parentFilter] ?: emptySet()
                        innerAdapter.setSelectedOptions(selectedOptions)
                    }
                }
            }
        }

        binding.filterButton.apply {
            visibility = View.VISIBLE
            text = when (state.isLoadingItems) {
                // The text is cleared while loading because filterButtonProgress is shown in its
                // place.
                true -> null
                false -> when (state.resultsCount) {
                    0 -> getString(R.string.search_filters_no_results_text)
                    else -> getString(R.string.search_filters_show_results_text, state.resultsCount)
                }
            }

            // With resultsCount 0 or items loading, the button is disabled and faded to 0.4 alpha.
            val enableButton = !state.isLoadingItems && state.resultsCount > 0
            isEnabled = enableButton
            animate().alpha(if (enableButton) 1.0f else 0.4f).start()
        }

        binding.filterButtonProgress.visibility = when (state.isLoadingItems) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        binding.clearButton.visibility = when (state.selectedFilters.isEmpty()) {
            true -> View.GONE
            false -> View.VISIBLE
        }
        // Total options selected across all filters; for example, {Genre: {a, b}, Year: {c}} shows
        // "3".
        binding.clearButtonBadge.text = state.selectedFilters.values.sumOf { it.size }.toString()
    }

    //endregion
}
