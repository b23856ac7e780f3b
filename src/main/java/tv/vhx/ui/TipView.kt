/*
 * A padded text tip that callers build through one of the two factories and place at the bottom
 * centre of a FrameLayout with showIn. A tap runs the factory's onTap, removes the tip from its
 * parent and only then calls onDismiss. The purchases tip just turns its preference off, while the
 * theme tip also stores the next theme and recreates the activity.
 */
package tv.vhx.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getAsActivity
import tv.vhx.util.Device

/** A one-time tip over the Browse screen; a tap dismisses it (the theme tip also switches the theme). */
class TipView private constructor(context: Context, message: Int, onTap: () -> Unit, onDismiss: () -> Unit) : AppCompatTextView(context) {

    init {
        setText(message)
        setPadding(32, 32, 32, 32)
        setOnClickListener {
            onTap()
            (parent as? FrameLayout)?.removeView(this)
            onDismiss()
        }
    }

    /**
     * A null container adds nothing and returns null; otherwise the same tip is returned for
     * chaining.
     */
    fun showIn(container: FrameLayout?): TipView? = container?.let {
        // above the home's tab bar, which lies over the bottom of the tab's content
        it.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            .apply { bottomMargin = Device.actionBarHeight })
        this
    }

    companion object {
        fun newPurchaseInstance(context: Context, onDismiss: () -> Unit) =
            TipView(context, R.string.browse_tip_purchases_text, { VHXApplication.preferences.showPurchasesTip = false }, onDismiss)

        fun newThemeInstance(context: Context, @StyleRes nextTheme: Int, onDismiss: () -> Unit) =
            TipView(context, R.string.browse_tip_switch_theme_text, {
                VHXApplication.preferences.showSwitchThemeTip = false
                VHXApplication.preferences.chosenTheme = nextTheme
                // The preferences are written before recreating, so the new activity reads the
                // chosen theme. When the context yields no activity, nothing is recreated.
                context.getAsActivity()?.recreate()
            }, onDismiss)
    }
}
