/*
 * Gson-mapped page of search filter options, pairing the decoded option list with its pagination
 * data.
 */
package tv.vhx.search

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination

data class SearchFilterOptionsResponse(
    @SerializedName("options")
    val options: List<SearchFilterOption>,
    @SerializedName("pagination")
    val pagination: Pagination
)
