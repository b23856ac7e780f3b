package androidx.leanback.app

import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter

/**
 * Refreshes every item of [adapter] when the updated video ids are emitted.
 */
internal class TvItemsGridItemsRefresher(
    private val adapter: PagingObjectAdapter<CardPresenter.CardItem.Item>,
) : suspend (List<Long>) -> Unit {

    override suspend fun invoke(updatedVideoIds: List<Long>) {
        adapter.notifyItemRangeChanged(0, adapter.size())
    }
}
