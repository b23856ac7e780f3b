/*
 * Vertical grid presenter using an extra-small zoom focus highlight with the focus dimmer off.
 * Shadows are disabled, and a fixed top padding is added to each grid view.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.extension.setPadding

class TvCustomTopPaddingGridPresenter(
    numberOfColumns: Int = NUM_COLUMNS,
    val paddingTop: Int
) : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false) {

    init {
        setNumberOfColumns(numberOfColumns)
        shadowEnabled = false
    }

    override fun initializeGridViewHolder(vh: ViewHolder?) {
        super.initializeGridViewHolder(vh)
        // Runs after the superclass sets up the grid, so the top padding is applied on top of its
        // setup.
        vh?.gridView?.setPadding(top = paddingTop)
    }

    override fun isUsingDefaultShadow(): Boolean = false

    companion object {
        private const val NUM_COLUMNS: Int = 4
    }
}
