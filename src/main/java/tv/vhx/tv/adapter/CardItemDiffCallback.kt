/*
 * Tells Leanback's ArrayObjectAdapter.setItems which CardItem entries in an old and new list are
 * the same card, and whether a matched card needs rebinding. Each check matches on the pair of
 * subtypes. Item and ViewAll.Parent cards defer to ItemsDiffCallback on the item they wrap.
 * ViewAll.Search cards match on the kind of search, and placeholder-style cards match by type
 * alone. A pair of two different subtypes is never the same card.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.DiffCallback
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.util.diff.ItemsDiffCallback

/**
 * Compares [CardItem]s for the purposes of calculating [androidx.leanback.widget.ObjectAdapter]
 * updates.
 */
object CardItemDiffCallback : DiffCallback<CardItem>() {

    /**
     * Two Search view-all cards are one item only when both search videos or both search
     * collections. A card whose search kind changes is therefore removed and reinserted rather
     * than updated in place.
     */
    override fun areItemsTheSame(oldItem: CardItem, newItem: CardItem): Boolean {
        return when {
            oldItem is CardItem.Item
                    && newItem is CardItem.Item ->
                ItemsDiffCallback.areItemsTheSame(oldItem.itemContext.item, newItem.itemContext.item)

            oldItem is CardItem.ViewAll.Parent
                    && newItem is CardItem.ViewAll.Parent ->
                ItemsDiffCallback.areItemsTheSame(oldItem.item, newItem.item)

            oldItem is CardItem.ViewAll.Search
                    && newItem is CardItem.ViewAll.Search
                    && ((oldItem.contentType is ItemsPagingSourceFactory.ContentType.Search.Videos
                    && newItem.contentType is ItemsPagingSourceFactory.ContentType.Search.Videos)
                    || (oldItem.contentType is ItemsPagingSourceFactory.ContentType.Search.Collections
                    && newItem.contentType is ItemsPagingSourceFactory.ContentType.Search.Collections))
            -> true

            (oldItem is CardItem.Placeholder
                    && newItem is CardItem.Placeholder)
                    || (oldItem is CardItem.EmptyItem
                    && newItem is CardItem.EmptyItem)
            -> true

            else -> false
        }
    }

    /**
     * DiffUtil calls this only for pairs that areItemsTheSame matched. Search cards count as
     * unchanged when their query is equal. EmptyItem pairs fall through to else, so they are
     * always rebound.
     */
    override fun areContentsTheSame(oldItem: CardItem, newItem: CardItem): Boolean {
        return when {
            oldItem is CardItem.Item && newItem is CardItem.Item -> {
                ItemsDiffCallback.areContentsTheSame(oldItem.itemContext.item, newItem.itemContext.item)
            }

            oldItem is CardItem.ViewAll.Parent && newItem is CardItem.ViewAll.Parent -> {
                ItemsDiffCallback.areContentsTheSame(oldItem.item, newItem.item)
            }

            oldItem is CardItem.ViewAll.Search && newItem is CardItem.ViewAll.Search -> {
                oldItem.contentType.query == newItem.contentType.query
            }

            oldItem is CardItem.Placeholder && newItem is CardItem.Placeholder -> {
                true
            }

            else -> false
        }
    }
}
