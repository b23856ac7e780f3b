package tv.vhx.tv.details.series.row

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.TvSeasonsBrowseFragment
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.ott.models.Item
import tv.vhx.util.Device

/**
 * A [Row] that is used to display information about the
 * series with a [HeaderItem].
 */
class SeriesRow(val series: Item) : Row(HeaderItem(series.id, null)) {

    /**
     * Draws the row as a container for [TvSeasonsBrowseFragment]
     */
    class Presenter(
            private val fragmentManager: FragmentManager
    ) : RowPresenter() {

        init {
            selectEffectEnabled = false
            headerPresenter = null
        }

        override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
            return ViewHolder(FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(Device.largerScreenDimension, Device.smallerScreenDimension)
                id = ViewCompat.generateViewId()
            })
        }

        override fun onBindRowViewHolder(vh: ViewHolder, item: Any?) {
            // Bind the row data.
            super.onBindRowViewHolder(vh, item)

            // Retrieve data and replace the nested fragment.
            val row = item as SeriesRow
            fragmentManager.beginTransaction()
                .replace(vh.view.id, TvSeasonsBrowseFragment.newInstance(row))
                .commitAllowingStateLoss()
        }

    }

}
