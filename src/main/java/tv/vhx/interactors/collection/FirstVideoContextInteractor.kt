package tv.vhx.interactors.collection

import androidx.paging.PagingSource
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.isSeason
import tv.vhx.api.models.item.isSeries
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory.ContentType
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * This class defines the interactor responsible for providing the first video ItemContext of a specific
 * collection (season or series).
 *
 * A list of items will be loaded based on the provided item context. For a series, the season matching
 * [seasonId] (or else the first season) is looked up and its items are loaded instead. The first item of
 * the resulting list is returned.
 */
class FirstVideoContextInteractor(
    private val itemContext: ItemContext<*>,
    private val seasonId: Long? = null,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun get(): ItemContext<OttVideo>? {
        var items: List<ItemContext<*>> = loadItems(itemContext)

        if (itemContext.item.isSeries()) {
            items = getSeason(items)
                ?.let { season ->
                    loadItems(season)
                } ?: emptyList()
        }

        return items.firstOrNull() as ItemContext<OttVideo>?
    }

    private suspend fun loadItems(itemContext: ItemContext<*>): List<ItemContext<*>> {
        val type = ContentType.from(itemContext)
        val pagingSourceFactory = ItemsPagingSourceFactory(type)
        val result = pagingSourceFactory.create().load(PagingSource.LoadParams.Refresh(null, 0, false))

        return if (result is PagingSource.LoadResult.Page) {
            result.data
                .filter {
                    it.isSeason() || it is OttVideo
                }.map {
                    ItemContext(
                        item = it,
                        parent = ContextParent.from(itemContext),
                    )
                }
        } else {
            emptyList()
        }
    }

    private fun getSeason(list: List<ItemContext<*>>): ItemContext<*>? =
        list.find {
            seasonId != null && it.item.id == seasonId
        } ?: list.firstOrNull()
}
