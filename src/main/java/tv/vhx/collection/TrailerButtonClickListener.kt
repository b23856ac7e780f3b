/*
 * Opens a video details screen in trailer mode for the given trailer id, keeping the item's
 * context as its parent.
 */
package tv.vhx.collection

import android.view.View
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

/** Opens an item's trailer full screen; taps within [debounceTimeout] of the last one are ignored. */
class TrailerButtonClickListener(
    private val view: View,
    private val debounceTimeout: Long,
    private val trailerId: Long?,
    private val itemContext: ItemContext<*>,
    private val detailsFragment: ItemDetailsFragment<*>,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Without a trailer id the tap does nothing and the button stays enabled.
        val id = trailerId ?: return
        // With a timeout of 500, a tap at 0 ms disables the button until 500 ms, so a quick second
        // tap cannot open the trailer twice. The view passed to the constructor is toggled, not
        // the clicked one.
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, debounceTimeout)
        val fragment = VideoDetailsFragment.newInstance(id, ContextParent.from(itemContext), NavigationOptions.TRAILER)
        detailsFragment.getHomeActivity()?.navigateTo(fragment.toNavigationTarget(VideoDetailsFragment.TAG))
    }
}
