/*
 * Builds the detail screen's single row of video cards for a collection, using one page of
 * results. load() fetches up to viewAllIndex items from the collection's first page and wraps each
 * one with its position in a ContextParent via getContextParent. It adds a ViewAll card when more
 * items exist than were fetched, then puts the cards into one titled ListRow. Both page keys are
 * null, so paging stops after this one load.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState

import kotlinx.coroutines.reactive.awaitFirst

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvSingleVideosRowsPagingSource(
    val collection: Collection,
    private val viewAllIndex: Int = ItemsRowAdapter.VIEW_ALL_POSITION,
) : PagingSource<Int, Row>() {

    /**
     * Only one page is ever produced, so a refresh always restarts from the first page, whatever
     * the state holds.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? {
        return FIRST_PAGE_INDEX
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        val rows = ArrayList<Row>()

        try {
            // Only the first page is loaded, limited to the "view all" threshold
            val response = BrandInteractor.siteApiClient.collection(collection.id).items(
                FIRST_PAGE_INDEX,
                viewAllIndex,
                true,
            ).awaitFirst()

            // Row with items
            val items = response.items.mapIndexed { index, item ->
                CardPresenter.CardItem.Item(ItemContext(item, getContextParent(index, response))) as CardPresenter.CardItem
            }.toMutableList()
            // Example: with viewAllIndex 10 and a total count of 25, ten cards are shown plus one
            // ViewAll card that points to the whole collection.
            if (response.pagination.count > viewAllIndex) {
                items.add(CardPresenter.CardItem.ViewAll.Parent(collection))
            }
            if (items.isNotEmpty()) {
                val adapter = ItemsRowAdapter(CardPresenter.getInstance())
                adapter.setItems(items)
                // When the collection has fewer files than items, the videos section title is
                // used; otherwise the extras header is used.
                val titleRes = if (collection.filesCount < collection.itemsCount) {
                    R.string.general_item_detail_videos_section_title_text
                } else {
                    R.string.item_details_extra_header_text
                }
                // The collection id is used as both the header id and the row id.
                val header = HeaderItem(collection.id, VHXApplication.getString(titleRes))
                rows.add(ListRow(collection.id, header, adapter))
            }

            // Null prev and next keys tell Paging that nothing comes before or after, so the list
            // stays a single row or is empty.
            return LoadResult.Page(
                data = rows,
                prevKey = null,
                nextKey = null,
            )
        } catch (exception: Exception) {
            // Any failure, whether from the network call or while building the rows, is returned
            // as a paging error rather than thrown.
            return LoadResult.Error(exception)
        }
    }

    /**
     * Builds a new parent for each card, so the index and total set here are not shared between
     * cards; if ContextParent.from gives null, the card has no parent.
     */
    private fun getContextParent(index: Int, page: CollectionItemsPage): ContextParent? {
        val contextParent = ContextParent.from(collection)
        contextParent?.itemIndex = index
        contextParent?.itemsTotal = page.pagination.count
        return contextParent
    }

    companion object {
        private const val FIRST_PAGE_INDEX = 1
    }
}
