/*
 * Shows a playlist's items as one full-screen row by placing a grid fragment inside the row's
 * view. The presenter creates a fading container with a unique view id. On each bind it swaps a
 * TvItemsGridFragment for the row's collection into that container, so the fragment manager passed
 * in must be the one that owns the hosting view.
 */
package tv.vhx.tv.details.playlist.row

import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.bosphere.fadingedgelayout.FadingEdgeLayout

import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

class PlaylistRow(val playlistContext: ItemContext<Collection>) : Row(HeaderItem(playlistContext.item.id, null)) {

    class Presenter(private val fragmentManager: FragmentManager) : RowPresenter() {

        /**
         * Turning off the select dimming and header presenter leaves the row as a bare container
         * for the embedded grid.
         */
        init {
            selectEffectEnabled = false
            headerPresenter = null
        }

        override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
            val view = FadingEdgeLayout(parent.context)
            // Fading is enabled on the top and bottom edges, but only the top gets a nonzero size,
            // so only the top edge visibly fades.
            view.setFadeEdges(true, false, true, false)
            view.setFadeSizes(view.resources.getDimensionPixelSize(R.dimen.tv_season_items_fade_height), 0, 0, 0)
            // The width is the larger screen dimension and the height the smaller one, so the row
            // fills a landscape screen.
            view.layoutParams = ViewGroup.LayoutParams(Device.largerScreenDimension, Device.smallerScreenDimension)
            // A generated id is required because the fragment transaction finds its container by
            // view id.
            view.id = ViewCompat.generateViewId()
            return ViewHolder(view)
        }

        override fun onBindRowViewHolder(vh: ViewHolder, item: Any?) {
            super.onBindRowViewHolder(vh, item)

            val playlistRow = item as PlaylistRow
            // Each bind replaces any earlier fragment in this container, and commit() runs the
            // change later, not at once.
            fragmentManager.beginTransaction().replace(vh.view.id, TvItemsGridFragment.newInstance(
                playlistRow.playlistContext,
                null,
                Screen.COLLECTION_DETAIL,
                ItemsPagingSourceFactory.ContentType.Collection(playlistRow.playlistContext.item.id)
            )).commit()
        }
    }
}
