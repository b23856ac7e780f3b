package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** A page of a list of any kind (items, comments...). */
class ItemListPage<T>(
    current: Int = 0,
    count: Int = 0,
    next: Int? = null,
    @SerializedName("items") val items: List<T> = emptyList()
) {
    @SerializedName("pagination")
    val pagination = Pagination(current, count, next, null, null)
}
