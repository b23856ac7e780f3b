/*
 * Defines the two browse actions: a network error, or selecting an item, optionally entering full
 * screen.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

sealed class BrowseAction {
    object NetworkError : BrowseAction()
    class ItemSelected(val itemContext: ItemContext<Item>, val enterFullScreen: Boolean = false) : BrowseAction()
}
