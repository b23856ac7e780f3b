/*
 * Builds the overlay in code and adds it over the fragment's root view in showNoNetworkOverlay;
 * hideNoNetworkOverlay removes it. noNetworkOverlay is the one reference both methods share. The
 * retry button calls onNetworkRetry, which by default only hides the overlay and which subclasses
 * can override.
 */
package tv.vhx.util.connectivity

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/** A screen that covers its content with a "no connection" message and a retry button while it can't load. */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    private var noNetworkOverlay: View? = null

    fun showNoNetworkOverlay() {
        // Does nothing before the view exists, or when the root is not a ViewGroup that can take a
        // child.
        val root = view as? ViewGroup ?: return
        // Already shown in this root, so it is not stacked a second time.
        if (noNetworkOverlay?.parent == root) return
        noNetworkOverlay = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Clickable so that touches don't reach the content beneath.
            isClickable = true
            setBackgroundColor(ThemeManager.getAttributeColor(context, android.R.attr.colorBackground))
            addView(TextView(context).apply { setText(R.string.general_no_connection_error) })
            addView(Button(context).apply {
                setText(R.string.general_retry_button)
                setOnClickListener { onNetworkRetry() }
            })
            root.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun hideNoNetworkOverlay() {
        // Removes it from whatever parent holds it, then drops the reference so the next show
        // builds a fresh overlay.
        noNetworkOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        noNetworkOverlay = null
    }

    open fun onNetworkRetry() = hideNoNetworkOverlay()
}
