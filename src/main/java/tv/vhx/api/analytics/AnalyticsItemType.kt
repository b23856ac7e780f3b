/*
 * Maps player items to the item-type strings of analytics events; from returns null for an item of
 * any other type.
 */
package tv.vhx.api.analytics

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.product.OTTProduct

/** Kinds of items that analytics events refer to. */
enum class AnalyticsItemType(val vxValue: String) {
    Collection("collection"),
    File("file"),
    LiveEvent("live_event"),
    Product("product"),
    Video("video");

    companion object {
        /**
         * Collection is fully qualified because the enum's own Collection entry would otherwise
         * shadow the model class.
         */
        fun from(item: Item): AnalyticsItemType? = when (item) {
            is OttVideo -> Video
            is tv.vhx.api.models.collection.Collection -> Collection
            is tv.vhx.api.models.live.LiveEvent -> LiveEvent
            is OTTProduct -> Product
            is ExtraFile -> File
            else -> null
        }
    }
}
