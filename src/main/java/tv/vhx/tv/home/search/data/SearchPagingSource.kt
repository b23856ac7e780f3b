package tv.vhx.tv.home.search.data

import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * Base data source that loads items that match the [query].
 */
abstract class SearchPagingSource(
    val query: String,
    private val pageLimit: Int = Int.MAX_VALUE,
) : CountableItemsPagingSource()
