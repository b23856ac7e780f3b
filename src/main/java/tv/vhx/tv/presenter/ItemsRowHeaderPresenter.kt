/*
 * Row header presenter shared as one object. It colors header text with the theme's primary text
 * color and hides the header view when a row has no header item. Select-level changes are ignored.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowHeaderView
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

object ItemsRowHeaderPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        return super.onCreateViewHolder(parent).also { presenterViewHolder ->
            val rowHeaderView = presenterViewHolder.view.findViewById<RowHeaderView>(R.id.row_header)
            // Coloring is skipped when the parent is null or the inflated header has no
            // R.id.row_header view.
            val context = parent?.context
            if (rowHeaderView != null && context != null) {
                rowHeaderView.setTextColor(getTitleColor(context))
            }
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Rows without a header item get their header view hidden
        viewHolder?.view?.apply {
            // An item that is not a ListRow is treated the same as a ListRow without a header, so
            // the view is set to GONE.
            visibility = if ((item as? ListRow)?.headerItem != null) View.VISIBLE else View.GONE
        }
        super.onBindViewHolder(viewHolder, item)
    }

    /**
     * Left empty, so header views get none of the base presenter's select-level adjustments.
     */
    override fun onSelectLevelChanged(holder: ViewHolder?) {
    }

    /**
     * Held in a singleton, so the color resolved from the first context is reused for every later
     * header, even if another context or theme is used.
     */
    private var titleColor: ColorStateList? = null

    private fun getTitleColor(context: Context): ColorStateList {
        return titleColor ?: ColorStateList.valueOf(
            ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
        ).also {
            titleColor = it
        }
    }
}
