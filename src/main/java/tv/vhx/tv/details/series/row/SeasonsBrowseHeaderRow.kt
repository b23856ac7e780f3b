package tv.vhx.tv.details.series.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.PageRow
import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/**
 * A [PageRow] that is used to display information about an
 * item with a [HeaderItem].
 */
class SeasonsBrowseHeaderRow(val itemContext: ItemContext<Item>) : PageRow(HeaderItem(itemContext.item.id, itemContext.item.title))
