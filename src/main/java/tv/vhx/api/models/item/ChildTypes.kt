package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct

/** Child type codes of [ItemRelationship]: 0 video, 1 collection, 2 product, 3 live event. */
object ChildTypes {
    fun fromItem(item: Item): Int = when (item) {
        is Collection -> 1
        is OTTProduct -> 2
        is LiveEvent -> 3
        else -> 0
    }
}
