package tv.vhx.tv.details

import io.reactivex.rxkotlin.addTo
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ItemContext

/** Toggles the item on My List, then reloads the actions that show it. */
internal fun TvItemDetailsViewModel.toggleMyListAction(context: ItemContext<*>): MyListManager.() -> Unit = {
    toggle(context.item).subscribe({ loadCtasAndMyListStatus() }, AnalyticsClient::logException).addTo(disposables)
}
