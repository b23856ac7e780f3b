/*
 * Keeps the checked flag itself and exposes it through the drawable state, so state selectors on
 * the layout react to checking.
 */
package tv.vhx.util.ui.checkable

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout

/** A LinearLayout that is Checkable: its drawable state carries state_checked while it is checked. */
class CheckableLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // An unchanged value returns early, which saves a needless drawable state refresh.
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
    }

    override fun toggle() = setChecked(!checked)

    /**
     * One extra slot is reserved so that state_checked can be merged into the array.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray =
        super.onCreateDrawableState(extraSpace + 1).also { if (checked) mergeDrawableStates(it, intArrayOf(android.R.attr.state_checked)) }
}
