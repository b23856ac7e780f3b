package tv.vhx.search

import androidx.annotation.MainThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxQueryType
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable

internal class SearchViewModel : ViewModel() {
	// - VALUES
	/**
	 * Disposable container for all subscriptions.
	 */
	private val compositeDisposable = CompositeDisposable()

	// - DataSource Factories to create video & collection DataSources
	/**
	 * Data source factory for the videos results.
	 */
	private val videoDataSourceFactory: SearchDataSource.Factory = SearchDataSource.Factory(true)

	/**
	 * Data source factory for the collections results.
	 */
	private val collectionDataSourceFactory: SearchDataSource.Factory = SearchDataSource.Factory(false)
	// - PagingConfigs for each paged list
	
	/**
	 * Defaults for paging config for loading videos & collections
	 */
	private val itemsPagingConfig = PagingConfig(
		pageSize = 50,
		enablePlaceholders = false
	)
	
	/**
	 * Defaults for paging config for loading filter options
	 */
	private val filterOptionsPagingConfig = PagingConfig(
		pageSize = 50,
		prefetchDistance = 20,
		enablePlaceholders = false
	)

	// - PagingData flows to expose to the UI
	/**
	 * A flow for the videos data for the current search query and filters.
	 */
	val videoPagingData: Flow<PagingData<Listable>> = Pager(
		config = itemsPagingConfig,
		pagingSourceFactory = { videoDataSourceFactory.create() }
	).flow.cachedIn(viewModelScope)

	/**
	 * A flow for the collections data for the current search query and filters.
	 */
	val collectionPagingData: Flow<PagingData<Listable>> = Pager(
		config = itemsPagingConfig,
		pagingSourceFactory = { collectionDataSourceFactory.create() }
	).flow.cachedIn(viewModelScope)

	private val filterOptionsPagingDataMap  = hashMapOf<SearchFilter, Flow<PagingData<SearchFilterOption>>>()

	// -StateFlows

	/**
	 * The filters screen state.
	 */
	private val _filterScreenState = MutableStateFlow(FiltersScreenState())
	val filterScreenState: Flow<FiltersScreenState> = _filterScreenState

	/**
	 * Holds different state of the search screen
	 */
	private val _searchScreenState = MutableStateFlow(SearchScreenState())
	val searchScreenState: Flow<SearchScreenState> = _searchScreenState

	/**
	 * Job updating the data sources' filters and query. It is cancelled whenever a newer update comes in.
	 */
	private var debounceFiltersJob: Job ?= null

	/**
	 * Job applying a filters state whose filters loading flag changed. It is cancelled by any newer filters state update.
	 */
	private var filtersLoadStateUpdateJob : Job?=null

	/**
	 * Time when the data sources started loading for a new query or new filters. Used to measure the response time
	 * sent in the search analytics event.
	 */
	private var startedLoadingTime:Long?=null

	init {
		// Start with the recent searches as suggestions
		val recentSearches = RecentSearch.getRecentSearches()
		updateSearchScreenState { currentState ->
			currentState.copy(
				searchSuggestions = recentSearches,
				showSuggestions = recentSearches.isNotEmpty(),
				showEmptySearchView = recentSearches.isEmpty()
			)
		}
	}

	// - FUNCTIONS

	/**
	 * Updates [_searchScreenState] state.
	 *
	 * @param block Function that takes the current [SearchScreenState] and returns a new updated [SearchScreenState].
	 */
	@MainThread
	private fun updateSearchScreenState(block: (SearchScreenState) -> SearchScreenState) {
		_searchScreenState.update(block)
	}

	/**
	 * Updates filters screen state [_filterScreenState].
	 *
	 * @param block Function that takes the current [FiltersScreenState] and returns a new updated [FiltersScreenState].
	 */
	@MainThread
	private fun updateFilterScreenState(block: (FiltersScreenState) -> FiltersScreenState) {
		// Any pending loading state update is replaced by this one
		filtersLoadStateUpdateJob?.cancel()
		val originalState = _filterScreenState.value
		val modifiableState = block(_filterScreenState.value)
		if (originalState.isLoadingFilters != modifiableState.isLoadingFilters){
			filtersLoadStateUpdateJob = viewModelScope.launch {
				_filterScreenState.value = modifiableState
			}
		} else {
			//If the filters loading state didn't change we apply the state immediately.
			_filterScreenState.value = modifiableState
		}
	}

	/**
	 * Updates the current filters used by the data sources.
	 *
	 * @param selectedFilters Map of filters and selected filter options to set to the data sources
	 */
	private fun updateDataSourcesSearchFilters(selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>) {
		startedLoadingTime = System.currentTimeMillis()
		// Whenever user selects a filter, we cancel the current loading request to avoid unnecessary load
		debounceFiltersJob?.cancel()
		debounceFiltersJob = viewModelScope.launch {
			videoDataSourceFactory.updateSearchFilters(selectedFilters)
			collectionDataSourceFactory.updateSearchFilters(selectedFilters)

		}
	}

	/**
	 * Updates the current query used by the data sources.
	 *
	 * @param query The new search query.
	 */
	private fun updateDataSourcesQuery(query: String) {
		val currentTime = System.currentTimeMillis()
		// A blank query is not timed as a search.
		startedLoadingTime =  if (query.isBlank()) null else currentTime
		debounceFiltersJob?.cancel()
		debounceFiltersJob = viewModelScope.launch {
			videoDataSourceFactory.updateQuery(query)
			collectionDataSourceFactory.updateQuery(query)
		}
	}

	/**
	 * Updates the search screen state so the filters button is shown.
	 */
	fun checkIfHasFilters() {
		viewModelScope.launch(Dispatchers.IO) {
			updateSearchScreenState { currentState -> currentState.copy(showFiltersButton = true) }
		}
	}

	/**
	 * Handles a search query. Checks query validity and sets appropriate screen state
	 * and updates[videoDataSourceFactory] and [collectionDataSourceFactory] query parameter to load appropriate data.
	 *
	 * @param query Query string
	 */
	@MainThread
	fun search(query: String) {
		if (query.isBlank()) {
			clearQuery()
		} else if (query != _searchScreenState.value.query) { //  If new query is different,
			AnalyticsClient.searchPerformed(query)
			viewModelScope.launch {
				updateSearchScreenState { currentState ->
					currentState.copy(
						query = query,
						showTabsAndCancel = true,
						showEmptySearchView = false,
						showSuggestions = false
					)
				}
				updateDataSourcesQuery(query)
			}
		}
	}

	/**
	 * Sends the search analytics event when a timed search finished loading. The results count is the sum of the
	 * items loaded by the videos and the collections data sources.
	 */
	fun onSearchFinished() {
		// startedLoadingTime is only set while a search is being timed.
		startedLoadingTime?.let { initialTime->
			val responseTime = System.currentTimeMillis() - initialTime
			val searchEvent = BigPictureEvent.Search(responseTime, VxQueryType.UserInput, videoDataSourceFactory.lastSourceCount() + collectionDataSourceFactory.lastSourceCount(), _searchScreenState.value.query)
			AnalyticsClient.sendEvent(searchEvent)
			startedLoadingTime = null // we reset here the value for the next time the search change to non empty text
		}
	}

	/**
	 * Clears the current query used by the data sources.
	 */
	@MainThread
	fun clearQuery() {
		updateSearchScreenState { currentState ->
			currentState.copy(
				query = "",
				//If we have filters selected, we have to show the tabs (still) and the cancel button.
				showTabsAndCancel = _filterScreenState.value.selectedFilters.values.any { it.isNotEmpty() },
				//Show empty view only if there are no recent searches and no filters selected.
				showEmptySearchView = !(currentState.searchSuggestions.isNotEmpty() || _filterScreenState.value.selectedFilters.values.any { it.isNotEmpty() }),
				// Show recent searches when the query is empty
				showSuggestions = currentState.searchSuggestions.isNotEmpty() && !_filterScreenState.value.selectedFilters.values.any { it.isNotEmpty() }
			)
		}

		updateDataSourcesQuery("")
	}

	/**
	 * Clears all the selected filters and updates the screen state.
	 */
	fun clearFilters() {
		// Data sources fetch
		val selectedFilters = mapOf<SearchFilter, Set<SearchFilterOption>>()
		updateDataSourcesSearchFilters(selectedFilters)

		// Update states
		updateFilterScreenState { currentState -> currentState.copy(selectedFilters = selectedFilters) }
		updateSearchScreenState { currentState -> currentState.copy(selectedFiltersCount = 0) }
	}

	/**
	 * Deletes a recent search item.
	 *
	 * @param query Search query to be deleted.
	 */
	fun deleteRecentSearch(query: String) {
		viewModelScope.launch(Dispatchers.IO) {
			RecentSearch.deleteRecentSearch(query)
			val recentSearches = RecentSearch.getRecentSearches()
			updateSearchScreenState { currentState -> currentState.copy(searchSuggestions = recentSearches) }
		}
	}

	/**
	 * Retrieves the options data for a filter based on it. Storing it in a hashmap in which we can later on
	 * get the filter options requested before without having to load them again.
	 *
	 * @param filter The filter for which we want to load its options.
	 */
	fun getFilterOptionsPagingDataFlow(filter: SearchFilter): Flow<PagingData<SearchFilterOption>> {
		//First time we are loading the options for the filter, we create its
		//paged flow and set the value in the map.
		var optionsFlow = filterOptionsPagingDataMap[filter]
		if(optionsFlow == null) {
			optionsFlow = Pager(
				config = filterOptionsPagingConfig,
				pagingSourceFactory = { FilterOptionsDataSource(filter) }
			).flow.cachedIn(viewModelScope)

			filterOptionsPagingDataMap[filter] = optionsFlow
		}

		return optionsFlow
	}

	suspend fun collectFiltersScreenState(onState: FlowCollector<FiltersScreenState>) = filterScreenState.collect(onState)

	suspend fun collectFilterOptionsPagingData(filter: SearchFilter, onPagingData: suspend (PagingData<SearchFilterOption>) -> Unit) =
		getFilterOptionsPagingDataFlow(filter).collectLatest(onPagingData)

	/**
	 * Empties the filter options paging data map so the filter options get loaded again from the API.
	 */
	fun clearFilterOptionsPagingDataMap() {
		filterOptionsPagingDataMap.clear()
	}

	/**
	 * Returns the selected options for a specific search filter.
	 * @return Selected filter options for the filter, or an empty set if there are none.
	 */
	fun getSelectedFiltersOptions(filter: SearchFilter) : Set<SearchFilterOption> {
		return _filterScreenState.value.selectedFilters[filter] ?: emptySet()
	}

	/**
	 * Updates selected filters based on whether the option filter clicked is already selected or not.
	 *
	 * @param filter The filter that is getting its filter options updated.
	 * @param filterOption The filter option that got clicked to be selected or unselected.
	 */
	@MainThread
	fun onFilterOptionClicked(filter: SearchFilter, filterOption: SearchFilterOption) {
		val currentFilterOptionsSelected = _filterScreenState.value.selectedFilters[filter] ?: setOf()
		/* Checks if the current filter option is part of the selected options. If so, and it is the only one selected,
		*  we want to remove it so we have the filter with NO options selected. Otherwise, we remove it and keep the ones
		*  that were selected. If the filter option was not part of the selected options, then we add it.
		*/
		val newFilterOptionsSelected = if (currentFilterOptionsSelected.contains(filterOption))
											if (currentFilterOptionsSelected.size == 1) setOf() else currentFilterOptionsSelected.minus(filterOption)
										else
											currentFilterOptionsSelected.plus(filterOption)

		// Create new map, including the new change for the filter option selected
		val updatedSelectedFilters = _filterScreenState.value.selectedFilters.toMutableMap()
		updatedSelectedFilters[filter] = newFilterOptionsSelected

		// Check if we have selected filters.  If we do, then update data sources, search screen state and filters screen state.
		// Otherwise, clear the filters
		val numOfSelectedFilters = updatedSelectedFilters.values.fold(0){ numOfSelectedFilters, filterOptions -> numOfSelectedFilters + filterOptions.size}
		if (numOfSelectedFilters > 0) {
			updateDataSourcesSearchFilters(updatedSelectedFilters)
			updateSearchScreenState { currentState -> currentState.copy(selectedFiltersCount = numOfSelectedFilters) }
			updateFilterScreenState { currentState -> currentState.copy(selectedFilters = updatedSelectedFilters) }
		} else {
			clearFilters()
		}
	}

	/**
	 * Clears the rx subscriptions which is then passed down to any subscription that is added to this.
	 */
	override fun onCleared() {
		compositeDisposable.clear()
		super.onCleared()
	}

	/**
	 * Updates the items loading state and the results count from both data sources. When the items are no longer
	 * loading, the search is reported as finished.
	 */
	fun notifyLoadStateChange(state: LoadState) {
		updateFilterScreenState { currentState ->
			val newState = currentState.copy(isLoadingItems = state is LoadState.Loading,
				resultsCount = videoDataSourceFactory.lastSourceCount() + collectionDataSourceFactory.lastSourceCount()
			)
			if(!newState.isLoadingItems) onSearchFinished()
			newState
		}
	}

	/**
	 * Loads the filters and updates the ui states accordingly.
	 */
	fun loadFilters() {
		BrandInteractor.siteApiClient.searchApi.filters()
			.doOnSubscribe { updateFilterScreenState { currentState -> currentState.copy(isLoadingFilters = true, filtersLoadError = null) } }
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeBy(
				onError = { updateFilterScreenState { currentState -> currentState.copy(isLoadingFilters = false, filtersLoadError = it) } },
				onSuccess = { filtersResponse -> updateFilterScreenState { currentState -> currentState.copy(isLoadingFilters = false, searchFilters = filtersResponse.filters) } }
			)
			.addTo(compositeDisposable)
	}

	// - DATA CLASSES

	// To handle different state results.
	data class SearchScreenState(
		val query: String = "",
		val showTabsAndCancel: Boolean = false,
		val showFiltersButton: Boolean = false,
		val showEmptySearchView: Boolean = true,
		val showSuggestions: Boolean = false,
		val searchSuggestions: List<String> = listOf(),
		val selectedFiltersCount: Int = 0
	)

	data class FiltersScreenState(
		val isLoadingFilters: Boolean = false,
		val isLoadingItems: Boolean = false,
		val searchFilters: List<SearchFilter> = listOf(),
		val selectedFilters: Map<SearchFilter, Set<SearchFilterOption>> = mapOf(),
		val resultsCount: Int = -1,
		val filtersLoadError: Throwable? = null,
	)
}
