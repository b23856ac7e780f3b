/*
 * Sizes a cell once at creation, then binds an extra file's title and list thumbnail into it.
 * Clear empties both so the holder can be reused.
 */
package tv.vhx.collection.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/** A cell of a Browse row for an extra file (a PDF or other download): its picture and title. */
class ExtraFileViewHolder(view: View, thumbnailType: ThumbnailType, itemWidth: Int) : ClearableItemViewHolder(view) {

    /**
     * Nullable because the layout may lack the view; binding and clearing skip a missing one.
     */
    private val title: TextView? = view.findViewById(R.id.browse_cell_title)
    private val thumb: ImageView? = view.findViewById(R.id.browse_cell_thumbnail)

    init {
        // The width is the row's item width scaled by the thumbnail type: 300 with a modifier of
        // 1.5 gives 450.
        view.layoutParams.width = (itemWidth * thumbnailType.cellWidthModifier).roundToInt()
    }

    fun bind(fileContext: ItemContext<ExtraFile>) {
        title?.text = fileContext.item.title
        thumb?.loadImage(fileContext.item.getListThumbnailOrBlank())
    }

    fun setOnItemSelected(onItemSelected: (Int) -> Unit) {
        // The position is read at click time, so it follows moves; RecyclerView gives NO_POSITION
        // when the holder is not bound.
        itemView.setOnClickListener { onItemSelected(bindingAdapterPosition) }
    }

    override fun clear() {
        title?.text = null
        thumb?.setImageDrawable(null)
    }
}
