/*
 * View helpers for inflation, fades, partial margin and padding changes, and showing the keyboard
 * for a focused view.
 */
package tv.vhx.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import tv.vhx.util.ui.ViewCutoutInsetListener

private const val FADE_DURATION_MS = 300L

fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

fun ViewGroup.children(): List<View> = (0 until childCount).map(::getChildAt)

fun View.fadeIn() {
    // Alpha drops to 0 before the view turns visible, so it never flashes at full opacity, and
    // then rises over 300 ms.
    alpha = 0f
    isVisible = true
    animate().alpha(1f).setDuration(FADE_DURATION_MS)
}

fun View.fadeOut() {
    // The view stays visible while fading and is hidden only when the animation ends.
    animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction { isVisible = false }
}

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    updateLayoutParams<ViewGroup.MarginLayoutParams> {
        // A null argument keeps the current value, so setMargins(top = 8) changes only the top
        // margin. The params must be MarginLayoutParams or the cast throws.
        setMargins(left ?: leftMargin, top ?: topMargin, right ?: rightMargin, bottom ?: bottomMargin)
    }
}

fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    setPadding(left ?: paddingLeft, top ?: paddingTop, right ?: paddingRight, bottom ?: paddingBottom)
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

fun View.showKeyboard() {
    // Focus comes first because the input method shows only for the focused view.
    requestFocus()
    context.getSystemService(InputMethodManager::class.java).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.setViewCutoutInsetListener() = ViewCompat.setOnApplyWindowInsetsListener(this, ViewCutoutInsetListener(this))
