package tv.vhx.api.models.collection

import com.valrebex.player.ott.models.Item
import tv.vhx.api.response.ItemsPage

/** A collection with a page of its items. */
data class CollectionWithItems<T : Item>(val collection: Collection, val itemsPage: ItemsPage<T>)
