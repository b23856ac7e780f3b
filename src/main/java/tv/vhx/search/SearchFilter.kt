package tv.vhx.search

import com.google.gson.annotations.SerializedName

/** A search filter of the site (e.g. genre): [value] is its API name. */
data class SearchFilter(
    @SerializedName("label") val label: String,
    @SerializedName("value") val value: String
)
