/*
 * Builds the Leanback details overview row for one item and keeps its buttons in a
 * SparseArrayObjectAdapter keyed by fixed slot positions. Each ItemAction carries an id and a
 * slot. Showing an action writes it into its slot and replaces whatever was there; hiding clears
 * the slot. updateActions recomputes the metadata, trailer, call-to-action and My List slots from
 * the item, a CallToAction list and the my-list state, while updateWatchLive touches only the
 * first slot. The display flags are computed once, from the collection's art, when the row is
 * constructed.
 */
package tv.vhx.tv.details.row

import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.SparseArrayObjectAdapter
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFullArtBackground
import tv.vhx.api.models.collection.getLogoImage
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.hasTrailer
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.tv.details.presenter.ItemDetailsOneLineActionPresenter
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

class ItemDetailsOverviewRow(val itemContext: ItemContext<out Item>) : DetailsOverviewRow(itemContext.item) {

    private val currentItem: Item
        get() = itemContext.item

    /**
     * Only a Collection that has a full-art background sets this, so any other item gets false and
     * therefore shows a thumbnail.
     */
    val showFullArtBackground = (currentItem as? Collection)?.getFullArtBackground() != null
    val showLogoImage = (currentItem as? Collection)?.getLogoImage() != null
    /**
     * Title and logo are mutually exclusive: the title shows exactly when no collection logo
     * exists.
     */
    val showTitle = !showLogoImage
    val showThumbnail = !showFullArtBackground

    init {
        // This must be assigned before any show or hide call, because those cast actionsAdapter
        // and do nothing unless it is a SparseArrayObjectAdapter.
        actionsAdapter = SparseArrayObjectAdapter(ItemDetailsOneLineActionPresenter())
        if (itemContext.item is Collection) {
            // An empty list clears all three call-to-action slots, and passing a non-null false
            // still shows an unselected My List button whenever access is granted.
            updateActions(emptyList(), false)
            val collection = itemContext.item
            // Show the loading action while fewer files than items are known for the collection.
            if (collection.filesCount < collection.itemsCount) {
                // Loading occupies the first slot until a later updateActions call either puts a
                // real first call to action there or clears the slot.
                showAction(ItemAction.Loading)
            }
        }
    }

    /**
     * position is the adapter key, so two actions with the same position cannot be shown together,
     * and ascending keys give the on-screen order.
     */
    sealed class ItemAction(id: Long, val position: Int, label: String, val iconRes: Int, val isSelected: Boolean = false) : Action(id, label, null) {

        companion object {
            //region Action ids
            private const val LOADING_ID = 1L
            private const val START_OVER_ID = 2L
            private const val TRAILER_ID = 3L
            const val MY_LIST_ID = 4L
            const val METADATA_ID = 5L

            const val START_WATCHING_ID = 13L

            private const val AUTHENTICATE_ID = 11L
            private const val BUY_OR_RENT_ID = 15L
            private const val HOW_TO_UPGRADE_ID = 20L
            private const val HOW_TO_WATCH_ID = 18L
            private const val PRE_ORDERED_ID = 19L
            private const val RESUME_WATCHING_ID = 12L
            private const val SET_REMINDER_ID = 17L
            private const val SUBSCRIBE_ID = 14L
            private const val WATCH_LIVE_ID = 16L
            //endregion

            //region Action positions
            const val FIRST_CTA_POSITION = 0
            const val SECOND_CTA_POSITION = 1
            const val START_OVER_POSITION = 2
            const val TRAILER_POSITION = 3
            const val MY_LIST_POSITION = 4
            private const val METADATA_POSITION = 5
            //endregion
        }

        /**
         * Loading shares the start-watching label and play icon but has its own id, so it can be
         * told apart from a real StartWatching action.
         */
        object Loading : ItemAction(LOADING_ID, FIRST_CTA_POSITION, VHXApplication.getString(R.string.item_details_start_watching_button), R.attr.accentPlayIconDrawable)

        object Metadata : ItemAction(METADATA_ID, METADATA_POSITION, VHXApplication.getString(R.string.item_details_description_expand_button), 0)

        class Trailer : ItemAction(TRAILER_ID, TRAILER_POSITION, VHXApplication.getString(R.string.general_actions_trailer_button), R.attr.accentPlayIconDrawable)

        /**
         * The label stays the same in both states; only the icon and isSelected follow isOnMyList.
         */
        class MyList(val item: Item, isOnMyList: Boolean) : ItemAction(MY_LIST_ID,
                MY_LIST_POSITION,
                VHXApplication.getString(R.string.general_actions_add_to_my_list_button),
                if (isOnMyList) R.attr.accentMyListRemoveIconDrawable else R.attr.accentMyListIconDrawable,
                isOnMyList)

        /**
         * Slot mapping: StartOver goes to 2, Purchase to 1, SetReminder to Int.MAX_VALUE, and
         * every other kind to 0. Because the slot-0 kinds share a key, at most one of them is
         * visible at a time.
         */
        class TvCallToAction(val callToAction: CallToAction) :
                ItemAction(
                        when (callToAction) {
                            is CallToAction.Authenticate -> AUTHENTICATE_ID
                            is CallToAction.StartWatching -> START_WATCHING_ID
                            is CallToAction.StartOver -> START_OVER_ID
                            is CallToAction.Purchase -> BUY_OR_RENT_ID
                            is CallToAction.ResumeWatching -> RESUME_WATCHING_ID
                            is CallToAction.WatchLive -> WATCH_LIVE_ID
                            is CallToAction.Subscribe -> SUBSCRIBE_ID
                            is CallToAction.SetReminder -> SET_REMINDER_ID
                            is CallToAction.HowToWatch -> HOW_TO_WATCH_ID
                            is CallToAction.HowToUpgrade -> HOW_TO_UPGRADE_ID
                            is CallToAction.PreOrdered -> PRE_ORDERED_ID
                        },
                        when (callToAction) {
                            is CallToAction.StartOver -> START_OVER_POSITION
                            is CallToAction.Purchase -> SECOND_CTA_POSITION
                            is CallToAction.SetReminder -> Int.MAX_VALUE // Always at the end
                            is CallToAction.Authenticate,
                            is CallToAction.StartWatching,
                            is CallToAction.ResumeWatching,
                            is CallToAction.WatchLive,
                            is CallToAction.Subscribe,
                            is CallToAction.HowToWatch,
                            is CallToAction.HowToUpgrade,
                            is CallToAction.PreOrdered -> FIRST_CTA_POSITION
                        },
                        callToAction.label,
                        callToAction.iconResourceId)
    }

    private fun setActionVisibility(itemAction: ItemAction, visible: Boolean) {
        if (visible) {
            showAction(itemAction)
        } else {
            hideAction(itemAction)
        }
    }

    private fun hideAction(itemAction: ItemAction) {
        hideActionAtPosition(itemAction.position)
    }

    private fun hideActionAtPosition(itemActionPosition: Int) {
        (actionsAdapter as? SparseArrayObjectAdapter)?.clear(itemActionPosition)
    }

    private fun showAction(itemAction: ItemAction) {
        (actionsAdapter as? SparseArrayObjectAdapter)?.set(itemAction.position, itemAction)
    }

    fun updateActions(ctaList: List<CallToAction>, isOnMyList: Boolean?) {
        // The slot is hidden for items that are not a MetadataHolder and whenever
        // hasInteractiveMetadata is false.
        setActionVisibility(ItemAction.Metadata, (currentItem as? MetadataHolder)?.hasInteractiveMetadata == true)

        if (currentItem.hasTrailer) {
            showAction(ItemAction.Trailer())
        } else {
            hideActionAtPosition(ItemAction.TRAILER_POSITION)
        }

        val ctaItems = ctaList.map { ItemAction.TvCallToAction(it) }

        // When several calls to action map to slot 0, only the first one in list order is shown.
        // For example, [ResumeWatching, StartOver, Purchase] fills slot 0 with ResumeWatching,
        // slot 1 with Purchase and slot 2 with StartOver.
        val firstItem = ctaItems.firstOrNull { it.position == ItemAction.FIRST_CTA_POSITION }
        firstItem?.let { showAction(it) } ?: hideActionAtPosition(ItemAction.FIRST_CTA_POSITION)

        val secondItem = ctaItems.firstOrNull { it.position == ItemAction.SECOND_CTA_POSITION }
        secondItem?.let { showAction(it) } ?: hideActionAtPosition(ItemAction.SECOND_CTA_POSITION)

        // Matching by type selects the same action as matching START_OVER_POSITION, because
        // StartOver is the only kind mapped to that slot.
        val startOverItem = ctaItems.firstOrNull { it.callToAction is CallToAction.StartOver }
        startOverItem?.let { showAction(it) } ?: hideActionAtPosition(ItemAction.START_OVER_POSITION)

        val checkMyListResult = AccessController.checkMyList(itemContext)
        val accessToMyList = checkMyListResult == AccessResult.Granted
        // A null isOnMyList hides the button even when access is granted; a non-null value shows
        // it only if checkMyList returns Granted.
        if (isOnMyList != null && accessToMyList) {
            showAction(ItemAction.MyList(currentItem, isOnMyList))
        } else {
            hideActionAtPosition(ItemAction.MY_LIST_POSITION)
        }
    }

    /**
     * This writes into slot 0, so it replaces whichever first call to action updateActions placed
     * there. Passing false clears slot 0 even when that slot holds a non-live action.
     */
    fun updateWatchLive(itemContext: ItemContext<OttVideo>, isLive: Boolean) {
        if (isLive) {
            showAction(ItemAction.TvCallToAction(CallToAction.WatchLive(itemContext)))
        } else {
            hideActionAtPosition(ItemAction.FIRST_CTA_POSITION)
        }
    }
}
