/*
 * Builds the navigation target for each kind of item, choosing a TV fragment or a fragment for
 * other devices by Device.type. On TV, the VIEW_MORE option swaps the details fragment for a paged
 * grid whose content type and title depend on the item. On other devices the option is forwarded
 * to the fragment, or not used at all. Most targets are tagged with the parent/item string from
 * getFragmentTag. Extra files are handed entirely to ExtraFileController.
 */
package tv.vhx.routing

import androidx.fragment.app.Fragment
import androidx.leanback.app.TvItemsGridFragment
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.navigation.NavigationAnimation
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

/**
 * Creates new [Fragment]s matching input content/[ItemContext]/Item.
 *
 * @see ItemContext
 */
object ItemFragmentFactory {

    /**
     * On TV the details fragment gets the whole context and ignores the navigation options. Other
     * devices get the item id, the parent and the options.
     */
    fun createVideoFragment(
        itemContext: ItemContext<OttVideo>,
        vararg navigationOptions: NavigationOptions
    ): NavigationTarget {
        val fragment = when (Device.type) {
            Device.Type.TV -> TvItemDetailsFragment.newInstance(itemContext)
            else -> VideoDetailsFragment.newInstance(itemContext.item.id, itemContext.parent, *navigationOptions)
        }
        return fragment.toNavigationTarget(getFragmentTag(itemContext))
    }

    fun createPlaybackFragment(
        itemContext: ItemContext<OttVideo>,
        vararg navigationOptions: NavigationOptions
    ): NavigationTarget {
        return when (Device.type) {
            // Only TV has a separate playback fragment, and it is tagged with the bare item id,
            // unlike the parent/item tag used for details. Other devices open the video details
            // fragment instead.
            Device.Type.TV -> TvPlaybackFragment(itemContext.item.id, itemContext.parent).toNavigationTarget(itemContext.item.id.toString())
            else -> createVideoFragment(itemContext, *navigationOptions)
        }
    }

    fun createLiveEventFragment(
        itemContext: ItemContext<LiveEvent>,
        screen: Screen,
        vararg navigationOptions: NavigationOptions
    ): NavigationTarget {
        val fragment = when (Device.type) {
            Device.Type.TV -> {
                // VIEW_MORE on a live event opens a grid titled with the past-events text rather
                // than the event's own details.
                if (navigationOptions.contains(NavigationOptions.VIEW_MORE)) {
                    val title = VHXApplication.getString(R.string.item_details_tabs_past_events_text)
                    // An event with no latest video lists up-next content for the event within its
                    // parent. An event with a latest video lists its past live events instead.
                    val contentType = if (itemContext.item.latestVideo == null) {
                        ItemsPagingSourceFactory.ContentType.UpNext(itemContext.item.id, itemContext.parent)
                    } else {
                        ItemsPagingSourceFactory.ContentType.PastLiveEvents(itemContext.item.id)
                    }
                    TvItemsGridFragment.newInstance(itemContext, title, screen, contentType)
                } else {
                    TvItemDetailsFragment.newInstance(itemContext)
                }
            }
            else -> VideoDetailsFragment.newInstanceForLiveEvent(itemContext.item.id, itemContext.parent)
        }
        return fragment.toNavigationTarget(getFragmentTag(itemContext))
    }

    fun createCollectionFragment(
        itemContext: ItemContext<Collection>,
        screen: Screen,
        vararg navigationOptions: NavigationOptions
    ): NavigationTarget {
        val fragment = when (Device.type) {
            Device.Type.TV -> {
                if (navigationOptions.contains(NavigationOptions.VIEW_MORE)) {
                    val contentType = ItemsPagingSourceFactory.ContentType.Collection(itemContext.item.id)
                    // Special collection ids: -2 my list, -1 resume watching, -3 purchases
                    val title = when {
                        itemContext.item.id == -2L -> VHXApplication.getString(R.string.general_section_my_list_text)
                        itemContext.item.id == -1L -> VHXApplication.getString(R.string.general_section_resume_watching_text)
                        itemContext.item.id == -3L -> VHXApplication.getString(R.string.library_tabs_purchases_title_text)
                        // The special ids are tested before the MOVIE type, so a special
                        // collection always gets its own title. A MOVIE collection gets the
                        // generic videos title, and any other collection shows its own title.
                        itemContext.item.type == CollectionType.MOVIE -> VHXApplication.getString(R.string.general_item_detail_videos_section_title_text)
                        else -> itemContext.item.title
                    }
                    TvItemsGridFragment.newInstance(itemContext, title, screen, contentType)
                } else {
                    TvItemDetailsFragment.newInstance(itemContext)
                }
            }
            else -> CollectionDetailsFragment.newInstance(itemContext.item, navigationOptions.contains(NavigationOptions.VIEW_MORE))
        }

        // Slide is requested only for VIEW_MORE; in every other case null is passed as the
        // animation.
        return fragment.toNavigationTarget(
            tag = getFragmentTag(itemContext),
            animation = if (navigationOptions.contains(NavigationOptions.VIEW_MORE)) NavigationAnimation.Slide else null
        )
    }

    fun createProductFragment(
        itemContext: ItemContext<OTTProduct>,
        vararg navigationOptions: NavigationOptions
    ): NavigationTarget {
        val fragment = when (Device.type) {
            Device.Type.TV -> {
                if (navigationOptions.contains(NavigationOptions.VIEW_MORE)) {
                    val title = VHXApplication.getString(R.string.product_whats_included_text)
                    val contentType = ItemsPagingSourceFactory.ContentType.Product(itemContext.item.id)
                    // This method takes no screen parameter, so the product grid is created with
                    // Screen.NONE.
                    TvItemsGridFragment.newInstance(itemContext, title, Screen.NONE, contentType)
                } else {
                    TvItemDetailsFragment.newInstance(itemContext)
                }
            }
            else -> TvodDetailsFragment.newInstance(itemContext.item)
        }
        return fragment.toNavigationTarget(getFragmentTag(itemContext))
    }

    fun createExtraFileFragment(
        itemContext: ItemContext<ExtraFile>,
        screen: Screen
    ): NavigationTarget {
        // No fragment tag is applied here; the target is whatever ExtraFileController.open returns
        // for this screen.
        return ExtraFileController(screen).open(itemContext)
    }

    private fun getFragmentTag(itemContext: ItemContext<*>): String {
        // For example, item 42 under parent 7 gives "parent:7_item:42", and item 42 with no parent
        // gives "parent:null_item:42". The same item therefore gets a distinct tag under each
        // parent.
        return "parent:${itemContext.parent?.id}_item:${itemContext.item.id}"
    }
}
