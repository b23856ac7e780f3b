/*
 * Binds one cell of a browse row, either a featured takeover or a regular thumbnail cell, to an
 * ItemContext and routes its clicks back to the row as BrowseAction.ItemSelected. The constructor
 * sizes the cell once, using a ConstraintSet for image aspect ratios and, for regular cells, a
 * scaled width. bind loads the image and then hands off by item type to the collection, product,
 * video or live-event binder, each of which sets view visibility; live items also go through
 * setupLiveInfo. The my-list button is set up last, and only then is itemContext stored, which is
 * what the click handlers read. clear() returns every view to its hidden state and cancels the Rx
 * work held in disposables, so a recycled holder starts from a blank cell.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.collection.getFormattedEpisodesText
import tv.vhx.api.models.collection.getFormattedItemsText
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getFullTakeoverThumbnail
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationOptions
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.interactors.locks.LocksInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.extension.onClick
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Every view reference is nullable because one holder class serves several layouts, and each
 * layout has only some of these views; every binder skips views that are absent.
 */
class BrowseRowItemViewHolder(
    val itemView: View,
    itemWidth: Int,
    private val itemViewType: BrowseRowItemsAdapter.RowViewType,
    private var onActionListener: ((BrowseAction) -> Unit)? = null
) : ClearableItemViewHolder(itemView) {

    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: ImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)

    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val detailsButton: View? = itemView.findViewById(R.id.details_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)
    /**
     * Worked out once from the view type, which never changes for a holder, so the featured or
     * regular layout choice is fixed for its whole life.
     */
    private val isFeatured = with(BrowseRowItemsAdapter.RowViewType) { itemViewType.isFeatured() }
    /**
     * Full-takeover ratio used in the vertical featured layout when the screen's width-to-height
     * ratio is below 0.47.
     */
    private val VERTICAL_SHORTENED_RATIO = 0.7407407f
    /**
     * Set at the end of bind and cleared by clear(); while it is null, every click handler does
     * nothing.
     */
    var itemContext: ItemContext<Item>? = null

    /**
     * Holds the play-state sync and my-list subscriptions for the current binding; clear() empties
     * it so nothing from an old item updates a recycled cell.
     */
    val disposables = CompositeDisposable()

    init {
        // Compute the height from the width
        val view = when (isFeatured) {
            // In featured cells the root view is the constraint layout; in regular cells it is the
            // inner image container. If the cast fails, no ratio is applied.
            true -> itemView as? ConstraintLayout
            else -> itemView.findViewById<View>(R.id.browse_cell_image) as? ConstraintLayout
        }
        view?.let {
            ConstraintSet().apply {
                clone(it)
                // Featured cells always use the default thumbnail ratio, whatever thumbnail type
                // their row declares.
                val thumbRatio = when (isFeatured) {
                    true -> ThumbnailType.DEFAULT.aspectRatio.toString()
                    else -> itemViewType.thumbnailType.aspectRatio.toString()
                }
                thumb?.let { image -> setDimensionRatio(image.id, thumbRatio) }

                val fullTakeoverRatio = when (itemViewType) {
                    BrowseRowItemsAdapter.RowViewType.FeaturedVerticalRowViewType -> {
                        val metrics = itemView.resources.displayMetrics
                        // For example, a 1080x1920 screen gives 0.5625 and uses the vertical
                        // featured ratio, while a 1080x2400 screen gives 0.45 and falls back to
                        // the shortened ratio.
                        val aspectRatio = metrics.widthPixels.toFloat() / metrics.heightPixels.toFloat()
                        if (aspectRatio >= 0.47) ThumbnailType.VERTICAL_FEATURED.aspectRatio.toString()
                        else VERTICAL_SHORTENED_RATIO.toString()
                    }
                    else -> itemView.resources.getString(R.string.browse_featured_item_default_ratio)
                }
                // The ConstraintSet edits a clone and only touches the real layout at applyTo, so
                // both ratio changes take effect together.
                fullTakeover?.let { fullTakeOverImage ->
                    setDimensionRatio(fullTakeOverImage.id, fullTakeoverRatio)
                }
            }.applyTo(it)
        }

        // Only regular cells are resized. With an itemWidth of 300 and a cell width modifier of
        // 1.5, the cell becomes 450 px wide, rounded to the nearest pixel.
        if (!isFeatured) {
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            itemView.layoutParams.width = (itemWidth.toFloat() * itemViewType.thumbnailType.cellWidthModifier).roundToInt()
        }
        // The cell and the full-takeover image select the item normally, while the watch-now
        // button asks for full-screen playback.
        itemView.onClick { onItemSelectedAction() }
        fullTakeover?.onClick { onItemSelectedAction() }
        watchNowButton?.onClick { onItemSelectedAction(true) }
    }

    private fun isTabletOnPortrait() = Device.type == Device.Type.TABLET && Device.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Emits an action only when both a context and a listener exist, so taps that arrive before
     * bind finishes are dropped.
     */
    internal fun onItemSelectedAction(enterFullScreen: Boolean = false) {
        itemContext?.let { context ->
            onActionListener?.invoke(BrowseAction.ItemSelected(context, enterFullScreen))
        }
    }

    /**
     * The duration view is made INVISIBLE rather than GONE, so it keeps its layout space. The
     * subtitle is hidden only on tablets when the formatted count is blank.
     */
    private fun bindProduct(item: OTTProduct) {
        duration?.visibility = View.INVISIBLE
        val newDescription = item.getFormattedCount()
        subtitle?.text = newDescription
        subtitle?.visibility = if (!newDescription.isBlank() || (Device.type != Device.Type.TABLET)) { View.VISIBLE } else { View.GONE }
        description?.let { desc ->
            desc.text = item.getDescriptionPlainText()
            // Also hidden on tablets in portrait, even when the product has a description.
            desc.visibility = if (desc.text.isNullOrBlank() || isTabletOnPortrait()) View.GONE else View.VISIBLE
        }
        addToMyList?.visibility = View.GONE
        watchNowButton?.visibility = View.VISIBLE
        trailerButton?.let { button ->
            val videoId = item.trailerVideoId.takeIf { it != null && it > 0 }
            if (videoId == null) {
                button.visibility = View.GONE
            } else {
                // The activity is resolved at bind time; if the context is not a HomeActivity,
                // tapping the trailer button does nothing.
                val activity = itemView.context as? HomeActivity
                button.visibility = View.VISIBLE
                button.onClick {
                    activity?.navigateToFragment(VideoDetailsFragment.newInstance(videoId, null, NavigationOptions.TRAILER))
                }
            }
        }
    }

    private fun bindCollection(item: Collection) {
        duration?.visibility = View.INVISIBLE
        // Visibility comes from the formatted count, but the text comes from
        // getFormattedTextFromCollection, so a visible subtitle can hold an empty string.
        val hasSubtitle = !item.getFormattedCount().isBlank() || (Device.type != Device.Type.TABLET)
        subtitle?.text = item.getFormattedTextFromCollection()
        subtitle?.visibility = if (hasSubtitle) View.VISIBLE else View.GONE
        description?.let { desc ->
            desc.text = item.getDescriptionPlainText()
            desc.visibility = if (desc.text.isNullOrBlank() || isTabletOnPortrait()) View.GONE else View.VISIBLE
        }
        trailerButton?.let { button ->
            item.trailerId?.let { id ->
                button.visibility = View.VISIBLE
                val activity = itemView.context as? HomeActivity
                button.onClick {
                    activity?.navigateToFragment(VideoDetailsFragment.newInstance(id, null, NavigationOptions.TRAILER))
                }
            } ?: run {
                button.visibility = View.GONE
            }
        }
        watchNowButton?.let { button ->
            button.visibility = View.VISIBLE
            button.setText(R.string.browse_featured_watch_now_button)
        }
        // Collections carry no live state, so live and scheduling controls left over from an
        // earlier binding are hidden.
        liveBadgeView?.visibility = View.GONE
        scheduleEventButton?.visibility = View.GONE
        detailsButton?.visibility = View.GONE
    }

    private fun bindVideo(item: Video, isContinueWatching: Boolean) {
        subtitle?.let { view ->
            view.text =
                if (isFeatured || !isContinueWatching) null else item.parentName
            view.visibility = if (isFeatured && view.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        description?.let { view ->
            view.text = if (isFeatured) item.shortDescription else item.description
            view.visibility = if (view.text.isNullOrBlank() || isTabletOnPortrait()) View.GONE else View.VISIBLE
        }

        // Handle possible live video
        trailerButton?.visibility = View.GONE
        // Live videos go to setupLiveInfo, which hides the duration and progress views; ordinary
        // videos reset the live controls and show duration and progress.
        val liveInfo = item.getLiveInfo()
        if (liveInfo != null) {
            setupLiveInfo(liveInfo)
        } else {
            scheduleEventButton?.visibility = View.GONE
            detailsButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE
            watchNowButton?.let { it.visibility = View.VISIBLE; it.setText(R.string.browse_featured_watch_now_button) }

            duration?.let { view ->
                view.text = DateUtils.formatElapsedTime(item.duration.seconds)
                view.visibility = View.VISIBLE
            }
            progressBar?.let { view ->
                PlayStateController.syncWithPlayStateFor(view, item.id)?.addTo(disposables)
            }
        }
    }

    private fun bindLiveEvent(item: LiveEvent) {
        subtitle?.let { subtitle ->
            subtitle.text = if (!isFeatured) {
                // rows show full description
                item.description
            } else {
                // On phones, a non-blank short description takes priority in featured cells;
                // otherwise the live summary appears only once the event has ENDED.
                if (Device.type == Device.Type.PHONE && !item.shortDescription.isNullOrBlank()) {
                    // phones show the short description when there is one
                    item.shortDescription
                } else {
                    // only if live is over, we show the live event summary, otherwise nothing
                    if (item.getLiveInfo()?.status == LiveStatus.ENDED) {
                        item.getLiveInfo()?.description
                    } else {
                        null
                    }
                }
            }
            // Regular cells keep the subtitle VISIBLE even when its text is empty, so rows keep
            // the same height; featured cells drop a blank subtitle.
            subtitle.visibility = if (isFeatured && subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        description?.let { desc ->
            desc.text = if (isFeatured) item.shortDescription else item.description
            desc.visibility = if (desc.text.isNullOrBlank() || isTabletOnPortrait()) View.GONE else View.VISIBLE
        }

        trailerButton?.visibility = View.GONE
        val liveInfo = item.getLiveInfo()
        // The live badge and the featured action buttons are set only when the event has live
        // info.
        if (liveInfo != null) {
            setupLiveInfo(liveInfo)
        }
    }

    /**
     * Gives the subtitle text for a collection by type, using an empty string when the relevant
     * count is missing or zero. A playlist with 0 items or a season with a null episode count both
     * yield "".
     */
    private fun Collection.getFormattedTextFromCollection(): String? =
        when (type) {
            CollectionType.MOVIE -> if (this.duration != null) {
                this.duration?.getFormattedSuffixed()
            } else {
                ""
            }
            CollectionType.PLAYLIST -> if (itemsCount > 0) {
                this.getFormattedItemsText()
            } else {
                ""
            }
            // A null episode count is treated as zero.
            CollectionType.SEASON -> if ((episodesCount ?: 0) > 0) {
                this.getFormattedEpisodesText()
            } else {
                ""
            }
            else -> ""
        }


    private fun setupMyListButton(itemContext: ItemContext<*>) {
        // Returns without changes when the layout has no my-list button, when the item is a
        // product (bindProduct already hid the button), or when no my-list manager is available.
        val button = addToMyList ?: return
        if (itemContext.item is OTTProduct) return
        val item = itemContext.item
        val myListManager = UserController.myListManager ?: return

        button.visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE

        // The initial state is read on an io thread and applied on the main thread. The click
        // listener is installed in doOnEvent, after the lookup either succeeds or fails, so the
        // button cannot be toggled before its starting state is known.
        if (button.visibility == View.VISIBLE) {
            myListManager.isOnMyList(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { isOnMyList -> button.isSelected = isOnMyList }
                .doOnEvent { _, _ ->
                    button.setOnClickListener {
                        // Errors from the toggle are dropped and the selected state changes only
                        // on success; the subscription is tracked so clear() can cancel it.
                        myListManager.toggle(itemContext.item)
                            .subscribeBy(onError = {}, onSuccess = { isOnMyList -> button.isSelected = isOnMyList })
                            .addTo(disposables)
                    }
                }
                .subscribeBy(onError = {}, onSuccess = {})
                .addTo(disposables)
        }
    }

    /**
     * Every cell gets the live badge and loses duration and progress. Only featured cells go on to
     * switch the action buttons by live status.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        liveBadgeView?.let { view ->
            view.visibility = View.VISIBLE
            view.setState(liveInfo.toLiveBadgeViewState(isFeatured))
        }

        if (isFeatured) {
            when (liveInfo.status) {
                LiveStatus.STARTED -> {
                    watchNowButton?.let {
                        it.visibility = View.VISIBLE
                        it.setText(R.string.browse_featured_watch_live_button)
                    }
                    scheduleEventButton?.visibility = View.GONE
                    detailsButton?.visibility = View.GONE
                }
                LiveStatus.ENDED -> {
                    // For an ended event, the state from toLiveBadgeViewState is replaced with an
                    // Offline badge showing the ended text; if the badge has no context, the text
                    // is empty.
                    liveBadgeView?.setState(
                        LiveBadgeView.State.Offline(liveBadgeView?.context?.getString(R.string.video_player_live_event_ended_text) ?: "")
                    )
                    scheduleEventButton?.visibility = View.GONE
                    detailsButton?.visibility = View.GONE
                    watchNowButton?.let {
                        it.visibility = View.VISIBLE
                        it.setText(R.string.browse_featured_watch_now_button)
                    }
                }
                LiveStatus.DISCONNECTED -> {
                    detailsButton?.visibility = View.VISIBLE
                    watchNowButton?.visibility = View.GONE
                    scheduleEventButton?.visibility = View.GONE
                }
                else -> {
                    watchNowButton?.visibility = View.GONE
                    detailsButton?.let { button ->
                        button.visibility = if (liveInfo.scheduleDate == null) View.VISIBLE else View.GONE
                        button.onClick {
                            onItemSelectedAction()
                        }
                    }
                    scheduleEventButton?.let { button ->
                        button.visibility = if (liveInfo.scheduleDate == null) View.GONE else View.VISIBLE
                        button.onClick {
                            onItemSelectedAction()
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds a context to the cell, or clears the cell when the context or its item is null.
     * Callers should expect clear() to run in that case.
     */
    fun bind(itemContext: ItemContext<Item>?) {
        // See-more cells store the context, show a placeholder image and fixed text, and return
        // before any item data is read, so their context may even be null.
        val seeMoreType = BrowseRowItemsAdapter.RowViewType.seeMoreRowViewTypes.contains(itemViewType.ordinal)
        if (seeMoreType) {
            this.itemContext = itemContext
            thumb?.loadImage("", ThemeManager.getPlaceholderDrawable(itemView.context), true)
            subtitle?.let {
                it.setText(R.string.browse_row_see_more_text)
                it.visibility = View.VISIBLE
            }
            return
        }

        // For a missing item, clear() runs first because it nulls itemContext; the context is then
        // stored again afterwards.
        val item = itemContext?.item ?: run {
            clear()
            this.itemContext = itemContext
            return
        }

        title?.text = item.title // regardless, we show the title

        // The lock overlay follows the context's locked state on every bind, so no earlier value
        // carries over.
        LocksInteractor.show(lock, itemContext.isLocked())

        if (isFeatured) {
            // handle full takeover when available for larger variant vs. list thumb
            val takeoverData = when {
                itemViewType == BrowseRowItemsAdapter.RowViewType.FeaturedVerticalRowViewType -> {
                    fullTakeover?.scaleType = ImageView.ScaleType.CENTER_CROP
                    fullTakeover to item.getFeaturedVerticalThumbnailOrBlank()
                }
                item.getFullTakeoverThumbnail() != null -> {
                    fullTakeover to item.getFullTakeoverThumbnail()
                }
                else -> {
                    thumb to item.getListThumbnailOrBlank()
                }
            }
            val (imageView, thumbnailUrl) = takeoverData
            imageView?.loadImage(thumbnailUrl, R.drawable.black_placeholder, true)
            // The takeover view is shown only when it was the view chosen to load the image, so a
            // list-thumbnail fallback does not leave a stale takeover image on screen.
            fullTakeover?.visibility = if (imageView == fullTakeover) View.VISIBLE else View.GONE
        } else if (itemViewType.thumbnailType == ThumbnailType.SQUARE) {
            thumb?.loadImage(item.getSquareThumbnailOrBlank(), crossfade = true)
        } else if (itemViewType.thumbnailType == ThumbnailType.VERTICAL) {
            thumb?.loadImage(item.getVerticalThumbnailOrBlank(), crossfade = true)
        } else {
            thumb?.loadImage(item.getListThumbnailOrBlank(), crossfade = true)
        }

        // Items of any other type get only the title, lock and image set above.
        when (val contextItem = itemContext.item) {
            is Collection -> bindCollection(contextItem)
            is OTTProduct -> bindProduct(contextItem)
            is Video -> bindVideo(contextItem, itemContext.parent?.id == -1L)
            is LiveEvent -> bindLiveEvent(contextItem)
        }

        // Runs after the type binders, because the next check reads the trailer visibility they
        // set.
        setupMyListButton(itemContext)
        // On non-tablets, the trailer and my-list buttons never show together; a visible my-list
        // button hides the trailer button.
        if (trailerButton?.visibility == View.VISIBLE && !Device.isTablet()) {
            trailerButton.visibility = if (addToMyList?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Stored last, so click handlers only emit once the cell's views match this item.
        this.itemContext = itemContext
    }

    /**
     * Returns every view to its empty, hidden default. Subtitle, duration and progress become
     * INVISIBLE so they keep their layout space.
     */
    override fun clear() {
        itemContext?.parent?.itemIndex
        itemContext?.parent?.itemsTotal
        itemContext = null

        thumb?.loadImage("")
        title?.text = ""

        lock?.visibility = View.GONE
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.GONE

        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE

        detailsButton?.visibility = View.GONE
        watchNowButton?.visibility = View.GONE
        trailerButton?.visibility = View.GONE
        addToMyList?.let {
            it.visibility = View.GONE
            it.isSelected = false
        }
        scheduleEventButton?.visibility = View.GONE

        // clear() cancels the tracked subscriptions but leaves the CompositeDisposable usable, so
        // the next bind can add new ones.
        disposables.clear()
    }
}
