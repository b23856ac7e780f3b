package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection

/** A page of the items of a collection, product or user list. */
class CollectionItemsPage(
    @SerializedName("items") override val items: List<Item>,
    pagination: Pagination
) : ItemsPage<Item>(pagination) {

    /** Names the collections of this page after [collection] for analytics, when they have no such name. */
    fun updateAnalyticsTitle(collection: Collection): CollectionItemsPage = apply {
        items.filterIsInstance<Collection>().forEach {
            it.analyticsTitle = it.analyticsTitle ?: "${collection.title} - ${it.title}"
        }
    }
}
