/*
 * Maps a ContextParent to the collection-type string used for analytics.
 */
package tv.vhx.api.analytics.bigpicture

import tv.vhx.ui.item.ContextParent

@Suppress("unused")
enum class VxCollectionType(val value: String) {
    Category("category"),
    ContinueWatching("continue_watching"),
    LiveEvent("live_event"),
    Movie("movie"),
    Playlist("playlist"),
    Product("product"),
    Season("season"),
    Series("series");

    companion object {
        /**
         * This when has no else branch, so adding a new ContextParent subtype stops compilation
         * until it gets a case here.
         */
        fun from(contextParent: ContextParent): VxCollectionType = when (contextParent) {
            is ContextParent.Collection.Category -> Category
            is ContextParent.Collection.Movie -> Movie
            is ContextParent.Collection.Playlist -> Playlist
            // Resume is matched by equality rather than with "is", so only that single instance
            // produces ContinueWatching.
            ContextParent.Collection.Resume -> ContinueWatching
            is ContextParent.Collection.Season -> Season
            is ContextParent.Collection.Series -> Series
            is ContextParent.LiveEvent -> LiveEvent
            is ContextParent.Product -> Product
        }
    }
}
