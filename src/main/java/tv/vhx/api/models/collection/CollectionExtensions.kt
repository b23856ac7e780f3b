/*
 * Display helpers for collections and products: default thumbnail shape, image URLs and count
 * labels.
 */
package tv.vhx.api.models.collection

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.product.OTTProduct

fun Collection.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailType ?: ThumbnailType.DEFAULT

fun Collection.getFullArtBackground(): String? = thumbnails?.background16x9?.large

fun Collection.getLogoImage(): String? = thumbnails?.logo12x5?.medium

fun Collection.getFormattedItemsText(): String = countText(itemsCount, "video")

fun Collection.getFormattedEpisodesText(): String = countText(episodesCount ?: 0, "episode")

/** Count line of a browse cell: seasons of a series, episodes of a season, items otherwise. */
fun Item.getFormattedCount(): String = when (this) {
    is Collection -> when (type) {
        // A series counts seasons with itemsCount, while a season counts episodes with
        // episodesCount.
        CollectionType.SERIES -> countText(itemsCount, "season")
        CollectionType.SEASON -> getFormattedEpisodesText()
        else -> getFormattedItemsText()
    }
    is OTTProduct -> countText(itemsCount, "item")
    else -> ""
}

/**
 * Plural unless the count is exactly 1: (1, video) gives 1 video, (0, video) 0 videos, (3, season)
 * 3 seasons.
 */
private fun countText(count: Int, noun: String): String = if (count == 1) "1 $noun" else "$count ${noun}s"
