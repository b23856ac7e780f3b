/*
 * Turns an item context into a navigation target by dispatching on the runtime type of its item to
 * ItemFragmentFactory. It passes the screen from the constructor to the factory methods that take
 * one. An item of any other type is logged to analytics and then thrown.
 */
package tv.vhx.routing

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.controllers.access.AccessController
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

class ItemRouter(val screen: Screen) : Router<ItemContext<*>> {

    private val factory: ItemFragmentFactory = ItemFragmentFactory

    override fun getTargetFor(source: ItemContext<*>, vararg options: NavigationOptions): NavigationTarget {
        return when (val item = source.item) {
            is OttVideo ->
                when {
                    // Playback opens only when the video is the latest of a live event and
                    // AccessController allows watching it. Every other video opens its details.
                    item.isLiveEventLatest() && AccessController.canWatch(source) -> {
                        factory.createPlaybackFragment(source as ItemContext<OttVideo>, *options)
                    }
                    else -> factory.createVideoFragment(source as ItemContext<OttVideo>, *options)
                }
            is LiveEvent -> factory.createLiveEventFragment(source as ItemContext<LiveEvent>, screen, *options)
            is Collection -> {
                when (item.type) {
                    // Untyped, category, generic and dynamic collections get VIEW_MORE added after
                    // the caller's options. On TV they therefore open as a grid, and on every
                    // device with the slide animation. Other types, such as MOVIE, keep only the
                    // caller's options.
                    null, CollectionType.CATEGORY, CollectionType.GENERIC, CollectionType.DYNAMIC ->
                        factory.createCollectionFragment(source as ItemContext<Collection>, screen, *options, NavigationOptions.VIEW_MORE)
                    else -> factory.createCollectionFragment(source as ItemContext<Collection>, screen, *options)
                }
            }
            is OTTProduct -> factory.createProductFragment(source as ItemContext<OTTProduct>, *options)
            is ExtraFile -> factory.createExtraFileFragment(source as ItemContext<ExtraFile>, screen)
            else -> {
                val exception = Exception("Invalid item. The item must be a Video, Collection or Purchase, but received a ${item.javaClass.simpleName} instead.")
                // The exception is logged before it is thrown, so analytics records it even if a
                // caller catches it.
                AnalyticsClient.logException(exception)
                throw exception
            }
        }
    }
}
