/*
 * A leanback presenter that makes plain AppCompat buttons, not upper-cased and limited to one
 * line. Each ItemAction binds its first label, its selected state and an optional start icon.
 */
package tv.vhx.tv.details.presenter

import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.util.ui.theme.ThemeManager

/** Draws a details action as a one-line button with its themed icon. */
class ItemDetailsOneLineActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(AppCompatButton(parent.context).apply { isAllCaps = false; maxLines = 1 })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Every item bound here must be an ItemAction; any other type throws.
        val action = item as ItemDetailsOverviewRow.ItemAction
        (viewHolder.view as Button).apply {
            text = action.label1
            isSelected = action.isSelected
            // An iconRes of 0 means no icon. Any other value is a theme attribute that
            // ThemeManager resolves to a drawable resource before loading.
            val icon = action.iconRes.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, ThemeManager.getAttributeDrawable(context, it)) }
            // Passing null clears the icon left by a previous bind of a recycled button.
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        }
    }

    /**
     * Binding keeps no state, so there is nothing to release.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}
