/*
 * Turns paged items into adapter list entries and can put a header in front of the first entry.
 */
package tv.vhx.ui.item.listing

import androidx.paging.PagingData
import androidx.paging.insertSeparators
import androidx.paging.map

import com.valrebex.player.ott.models.Item

import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

/**
 * Wraps each item in an ItemContext with the given parent, which may be null.
 */
fun PagingData<Item>.toListItemPagingData(
    contextParent: ContextParent? = null
): PagingData<ItemsPagingAdapter.ListItem> {
    return this.map {
        ItemsPagingAdapter.ListItem.Item(ItemContext(
            item = it,
            parent = contextParent
        ))
    }
}

fun PagingData<ItemContext<Item>>.toListItemPagingData(): PagingData<ItemsPagingAdapter.ListItem> {
    return this.map {
        ItemsPagingAdapter.ListItem.Item(it)
    }
}

fun PagingData<ItemsPagingAdapter.ListItem>.insertListHeader(
    listHeader: ItemsListHeader?,
    showHeaderOnEmptyState: Boolean = false
): PagingData<ItemsPagingAdapter.ListItem> {
    // Only the boundary before the first entry has before == null, so the header can appear only
    // at the top. For items A and B, the calls (null,A), (A,B) and (B,null) give header, null and
    // null. With no items, after is null too, so the header appears only when
    // showHeaderOnEmptyState is true.
    return insertSeparators { before: ItemsPagingAdapter.ListItem?, after: ItemsPagingAdapter.ListItem? ->
        if (listHeader != null && before == null && (showHeaderOnEmptyState || after != null)) {
            ItemsPagingAdapter.ListItem.Header(listHeader)
        } else {
            null
        }
    }
}
