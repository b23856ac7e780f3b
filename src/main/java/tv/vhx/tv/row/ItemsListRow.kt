/*
 * List row that exposes its ArrayObjectAdapter with its concrete type. It also carries an
 * alignOnTop flag, which defaults to false.
 */
package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow

open class ItemsListRow(
    parentId: Long,
    headerItem: HeaderItem?,
    val adapter: ArrayObjectAdapter,
    val alignOnTop: Boolean = false

) : ListRow(parentId, headerItem, adapter)
