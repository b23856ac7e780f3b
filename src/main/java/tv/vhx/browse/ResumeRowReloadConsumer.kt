package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import io.reactivex.functions.Consumer
import tv.vhx.api.models.collection.CollectionWithItems

/** Puts the refreshed Continue Watching list in the resume row, none when it is empty. */
class ResumeRowReloadConsumer(private val viewModel: BrowseViewModel) : Consumer<CollectionWithItems<Item>> {
    override fun accept(collectionWithItems: CollectionWithItems<Item>) {
        viewModel.refreshResumeRowFlow.value = collectionWithItems.takeIf { it.itemsPage.items.isNotEmpty() }
    }
}
