package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.TitleHelper

/** A [TitleHelper] that shows and hides the title at once, without leanback's scene transitions. */
class CustomTitleHelper(root: ViewGroup, titleView: View?) : TitleHelper(root, titleView) {

    override fun showTitle(show: Boolean) {
        titleView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
}
