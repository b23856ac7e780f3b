package androidx.leanback.app

import androidx.paging.PagingData
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

// Maps loaded episodes to card items and submits them to the fragment's adapter
internal class TvSeasonEpisodesSubmitter(
    private val fragment: TvSeasonItemsFragment
) : suspend (PagingData<Item>) -> Unit {

    override suspend fun invoke(episodesData: PagingData<Item>) {
        val cardItemsPagingData = episodesData.map {
            CardPresenter.CardItem.Item(ItemContext(it))
        }
        fragment.adapter.submitData(cardItemsPagingData)
    }
}
