/*
 * Loads a collection into the details model from the id in its arguments. The companion factories
 * store that id, a video id and the hide flag there.
 */
package tv.vhx.collection

import android.os.Bundle
import androidx.core.os.bundleOf
import tv.vhx.api.Api
import tv.vhx.api.models.collection.Collection

/** The details of a collection, series or season: its header, seasons and the paged list of its items. */
class CollectionDetailsFragment : ItemDetailsFragment<Collection>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after a recreation the load is not repeated.
        if (savedInstanceState == null) loadCollection(requireArguments())
    }

    fun loadCollection(args: Bundle) {
        // Replacing the arguments lets the fragment switch to another collection and keeps later
        // reads of the id in step with what was loaded.
        arguments = args
        model.loadItem(Api.Collections.getCollection(args.getLong(ITEM_ID_EXTRA)))
    }

    companion object {
        /**
         * Delegates to the id factory, so videoId is 0, then adds the hide flag to the same
         * bundle.
         */
        fun newInstance(collection: Collection, forceHideDetails: Boolean = false) =
            newInstance(collection.id).apply { requireArguments().putBoolean(FORCE_HIDE_DETAILS_EXTRA, forceHideDetails) }

        fun newInstance(collectionId: Long, videoId: Long = 0L) = CollectionDetailsFragment().apply {
            arguments = bundleOf(ITEM_ID_EXTRA to collectionId, VIDEO_ID_EXTRA to videoId)
        }
    }
}
