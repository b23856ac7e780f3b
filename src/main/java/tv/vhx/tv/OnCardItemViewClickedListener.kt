/*
 * Handles clicks on TV cards in Leanback rows. A click on a real item first sends a
 * collection-item-selected analytics event with the card's position in its row. The card type then
 * decides the navigation target: a parent's view-more target from the router, a search results
 * grid, the item's own target, or nothing for placeholders. Subclasses override itemRouter and
 * navigationController. With the null defaults, a click sends no event and never navigates, and
 * for items the row index is still written to the parent.
 */
package tv.vhx.tv

import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.extension.debugLog
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

open class OnCardItemViewClickedListener: OnItemViewClickedListener {

    /**
     * Both default to null; the router also gives the screen that analytics needs.
     */
    open val itemRouter: ItemRouter? = null
    open val navigationController: NavigationController? = null

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder,
        cardItem: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        (cardItem as? CardPresenter.CardItem.Item)?.let {
            // This is the clicked card's position in a ListRow backed by an ArrayObjectAdapter. It
            // is null for other rows or adapters and -1 if the card is absent.
            val indexOnRow = ((row as? ListRow)?.adapter as? ArrayObjectAdapter)?.indexOf(cardItem)
            sendItemSelectedAnalytics(it, indexOnRow)
        }

        // Analytics above runs whether or not a controller exists; navigation needs one.
        navigationController?.let { navigationController ->
            when (cardItem) {
                is CardPresenter.CardItem.ViewAll -> {
                    when(cardItem) {
                        is CardPresenter.CardItem.ViewAll.Parent -> {
                            // A parent's view-all asks the router for a VIEW_MORE target; a null
                            // target or a missing router does nothing.
                            itemRouter?.getTargetFor(ItemContext(cardItem.item), NavigationOptions.VIEW_MORE)?.let { target ->
                                navigationController.navigateTo(target)
                            }
                        }
                        is CardPresenter.CardItem.ViewAll.Search -> {
                            // A search view-all needs no router: it opens a grid built from the
                            // content type's query under the SEARCH screen.
                            NavigationTarget.Fragment(
                                TvItemsGridFragment.newInstance(
                                    null,
                                    cardItem.contentType.query,
                                    Screen.SEARCH,
                                    cardItem.contentType
                                )
                            ).let { target ->
                                navigationController.navigateTo(target)
                            }
                        }
                    }
                }
                is CardPresenter.CardItem.Placeholder -> {
                    // Don't do anything, placeholder
                }
                is CardPresenter.CardItem.Item -> {
                    itemRouter?.getTargetFor(cardItem.itemContext)?.let { target ->
                        navigationController.navigateTo(target)
                    }
                }
                else -> {
                    // Any other value, null included, is only logged.
                    navigationController.debugLog("The following item type is not supported: $cardItem")
                }
            }
        }
    }

    open fun sendItemSelectedAnalytics(
        cardItem: CardPresenter.CardItem.Item,
        indexOnRow: Int?
    ) {
        // Events are sent only for items whose context has a parent collection.
        cardItem.itemContext.parent?.let { parent ->
            indexOnRow?.let { parent.itemIndex = it }
            // Only category parents flagged featured count as featured; other parents give false.
            val featured = (parent as? ContextParent.Collection.Category)?.featured == true
            val id = parent.id
            val type = VxCollectionType.from(parent)
            val videoId = cardItem.itemContext.item.id
            val itemIndex = parent.itemIndex
            val itemsTotal = parent.itemsTotal
            // An unsupported item type or a missing router screen ends the call without an event,
            // after the index has already been stored.
            val itemType = AnalyticsItemType.from(cardItem.itemContext.item) ?: return
            val screen = itemRouter?.screen ?: return
            BigPictureEvent.CollectionItemSelected(
                onFeatured = featured,
                collectionId = id,
                collectionType = type,
                itemId = videoId,
                itemIndex = itemIndex,
                itemsTotal = itemsTotal,
                itemType = itemType,
                screen = screen
            ).let { AnalyticsClient.sendEvent(it) }
        }
    }
}
