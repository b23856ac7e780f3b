package androidx.leanback.app

import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter

/**
 * Refreshes every item of [adapter] when the updated video ids are emitted.
 */
internal class TvItemsGridFragmentOnCreateClosure2x4x1x1(
    private val adapter: PagingObjectAdapter<CardPresenter.CardItem.Item>,
) : suspend (List<Long>) -> Unit {

    override suspend fun invoke(updatedVideoIds: List<Long>) {
        adapter.notifyItemRangeChanged(0, adapter.size())
    }
}
