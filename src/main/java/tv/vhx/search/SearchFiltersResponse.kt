/*
 * Gson-mapped response whose "search_filters" JSON array is decoded into the filters list.
 */
package tv.vhx.search

import com.google.gson.annotations.SerializedName

data class SearchFiltersResponse(
    @SerializedName("search_filters")
    val filters: List<SearchFilter>
)
