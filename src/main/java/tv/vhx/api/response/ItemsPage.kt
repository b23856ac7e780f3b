/*
 * Base for paged responses: each subclass maps its own item list key, while the shared pagination
 * field maps from "pagination".
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination

abstract class ItemsPage<T : Item>(@SerializedName("pagination") val pagination: Pagination) {
    abstract val items: List<T>

    companion object {
        // Shared page with no items, built with zero and null pagination values.
        val empty: ItemsPage<Item> = object : ItemsPage<Item>(Pagination(0, 0, null, null, null)) {
            override val items: List<Item> = emptyList()
        }
    }
}
