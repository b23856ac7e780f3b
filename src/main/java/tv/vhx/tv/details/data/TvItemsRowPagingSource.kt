/*
 * Produces at most one leanback ListRow for its parent item. A subclass fetches the first page,
 * sized VIEW_ALL_POSITION. Each item card gets the parent context with its index and the total
 * count, and a view-all card follows when the total is larger than the page. The load gives no
 * previous or next key, so only this page is ever requested, and any exception becomes
 * LoadResult.Error.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import tv.vhx.api.response.ItemsPage
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** One row of the first items of [parent] under [title], ending with "view all" when it holds more. */
abstract class TvItemsRowPagingSource(private val parent: Item, private val title: String) : PagingSource<Int, Row>() {

    protected abstract suspend fun firstPage(pageSize: Int): ItemsPage<*>

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        // The page size is VIEW_ALL_POSITION, so when more items exist, the view-all card comes
        // right after a full page.
        val page = firstPage(ItemsRowAdapter.VIEW_ALL_POSITION)
        val total = page.pagination.count
        val contextParent = ContextParent.from(parent)
        // Say the size were 10 and the total 25: there would be ten cards with indices 0 to 9 of
        // 25, then view all. With a total of 10, there is no view-all card.
        val cards = page.items.mapIndexed { index, item -> CardPresenter.CardItem.Item(ItemContext(item, contextParent?.copy(index, total))) } +
            listOfNotNull(CardPresenter.CardItem.ViewAll.Parent(parent).takeIf { total > ItemsRowAdapter.VIEW_ALL_POSITION })
        val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(cards) }
        // When there are no cards, no row is made and the page is empty.
        val row = ListRow(parent.id, HeaderItem(parent.id, title), adapter).takeIf { cards.isNotEmpty() }
        LoadResult.Page(listOfNotNull(row), null, null)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
