/*
 * Chooses layout resources for a list's items, placeholders, extra entries and header, in row or
 * cell form, with each form carrying a thumbnail type.
 */
package tv.vhx.ui.item.listing

import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.util.Device

sealed class ItemViewType private constructor(
    val thumbnailType: ThumbnailType
) {

    class Row(thumbnailType: ThumbnailType = ThumbnailType.DEFAULT) : ItemViewType(thumbnailType) {

        /**
         * Read once when the Row is built, so the Row keeps the layout chosen by Device.type at
         * that moment; phones get the phone layout and every other type gets the tablet one.
         */
        override val itemLayoutId: Int = when (Device.type) {
            Device.Type.PHONE -> R.layout.phone_collection_item_layout
            else -> R.layout.tablet_collection_item_layout
        }

        override val placeholderLayoutId: Int
            get() = R.layout.list_item_placeholder

        /**
         * Every device type maps to the same layout.
         */
        override val extraLayoutId: Int
            get() = when (Device.type) {
                Device.Type.PHONE -> R.layout.row_extra_file
                Device.Type.TABLET,
                Device.Type.TV -> R.layout.row_extra_file
            }

    }

    class Cell(thumbnailType: ThumbnailType = ThumbnailType.DEFAULT) : ItemViewType(thumbnailType) {

        override val itemLayoutId: Int
            get() = R.layout.category_item_layout

        /**
         * Cells draw their placeholder with the item layout itself.
         */
        override val placeholderLayoutId: Int
            get() = itemLayoutId

        override val extraLayoutId: Int
            get() = R.layout.browse_extra_file_item
    }

    abstract val itemLayoutId: Int
    abstract val placeholderLayoutId: Int
    abstract val extraLayoutId: Int

    val headerLayoutId: Int
        get() = R.layout.list_header_row

}
