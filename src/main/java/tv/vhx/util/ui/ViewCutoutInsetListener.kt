/*
 * Keeps a view's horizontal margins clear of a display cutout. It remembers the view's original
 * left and right margins and, on each insets pass, widens them to the cutout's safe insets or
 * restores them when there is no cutout.
 */
package tv.vhx.util.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import tv.vhx.extension.setMargins

class ViewCutoutInsetListener(view: View, private val useSymmetricMargins: Boolean = true) : OnApplyWindowInsetsListener {

    /**
     * Read once when the listener is created. Each side falls back to 0 when the layout params
     * carry no margins; these values are what gets restored later.
     */
    private val defaultMarginLeft = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
    private val defaultMarginRight = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

    private fun applyCutoutInset(view: View, cutout: DisplayCutoutCompat?) {
        // With no cutout, any margins set by an earlier pass are reset to the originals.
        if (cutout == null || cutout.boundingRects.isEmpty()) {
            view.setMargins(left = defaultMarginLeft, right = defaultMarginRight)
            return
        }

        // Each side takes the larger of its original margin and the safe inset, e.g. original 16
        // and inset 80 give 80.
        val marginLeft = defaultMarginLeft.coerceAtLeast(cutout.safeInsetLeft)
        val marginRight = defaultMarginRight.coerceAtLeast(cutout.safeInsetRight)

        if (useSymmetricMargins) {
            // Both sides use the wider one, e.g. left 80 and right 16 become 80 on each side.
            val symmetricMargin = max(marginLeft, marginRight)
            view.setMargins(left = symmetricMargin, right = symmetricMargin)
        } else {
            view.setMargins(left = marginLeft, right = marginRight)
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val cutout = insets.displayCutout
        applyCutoutInset(view, cutout)
        return insets
    }
}
