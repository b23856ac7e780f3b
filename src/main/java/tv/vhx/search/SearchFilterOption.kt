package tv.vhx.search

import com.google.gson.annotations.SerializedName

/** An option of a [SearchFilter]: [value] is sent in the search query. */
data class SearchFilterOption(
    @SerializedName("label") val label: String,
    @SerializedName("value") val value: String
)
