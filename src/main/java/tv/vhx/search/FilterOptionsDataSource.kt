package tv.vhx.search

import tv.vhx.search.filter.SearchFilterOptionsPagingSource

/** The paged options of a search filter. */
typealias FilterOptionsDataSource = SearchFilterOptionsPagingSource
