package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination

/** A page of search results. */
class ResultsPage(
    @SerializedName("items") override val items: List<Item>,
    pagination: Pagination
) : ItemsPage<Item>(pagination)
