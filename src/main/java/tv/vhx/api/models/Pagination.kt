package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** Position of a page in a paged list: current page, total item count, next and previous pages. */
data class Pagination(
    @SerializedName("current") val current: Int,
    @SerializedName("count") val count: Int,
    @SerializedName("next") val next: Int?,
    @SerializedName("previous") val previous: Int?,
    @SerializedName("total_pages") val totalPages: Int?
) {
    val hasNextPage: Boolean
        get() = next != null

    companion object {
        val empty = Pagination(0, 0, null, null, null)
    }
}
