/*
 * Hides the logo in the leanback headers panel, stretches the header list to full width and adds
 * bottom padding once the views exist.
 */
package tv.vhx.tv.details.series

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.HeadersSupportFragment
import tv.vhx.R

/**
 * Mainly used to hide specific views from leanback library's [HeadersSupportFragment].
 */
class TvSeasonsBrowseHeadersFragment : HeadersSupportFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both lookups use safe calls, so a layout without these ids is left as it is.
        val browseHeadersLogo = view.findViewById<View>(R.id.browse_headers_logo)
        // GONE, unlike INVISIBLE, also frees the logo's space.
        browseHeadersLogo?.visibility = View.GONE

        val browseHeaders = view.findViewById<View>(R.id.browse_headers)
        browseHeaders?.run {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.tv_season_browse_headers_padding_bottom))
        }
    }
}
