/*
 * List row keyed by an item id with a non-null header. It exposes its ArrayObjectAdapter with its
 * concrete type.
 */
package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow

class LatestLiveEventVideoRow(
    itemId: Long, headerItem: HeaderItem, val adapter: ArrayObjectAdapter ) : ListRow(itemId, headerItem, adapter)
