/*
 * Shows one item's card thumbnail: an image loaded with a cross-fade and a cropped, rounded-corner
 * transform, plus overlays for a lock, a live badge, a duration label, a play-progress bar and an
 * items-count badge. bind picks the image by thumbnail type and sets each overlay from the item's
 * kind and access. clear resets the overlays, ends the play-progress subscriptions that bind
 * added, and restores the placeholder background, so a reused view should be cleared before it is
 * bound again.
 */
package tv.vhx.tv.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.imaging.GlideApp

class ListItemThumbnailView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val thumbnailImageView: ImageView
    private val liveBadgeView: LiveBadgeView
    private val progressBar: ProgressBar
    private val itemDuration: TextView
    private val lockView: View
    private val itemsCountBadgeView: TextView

    /**
     * Holds the play-progress subscription that bind adds for non-live videos. Only clear()
     * empties it, so without a clear between binds the earlier item's subscription stays active.
     */
    private val compositeDisposable = CompositeDisposable()

    companion object {

        private const val CROSS_FADE_DURATION = 200

        private val CROSS_FADE_FACTORY =
                DrawableCrossFadeFactory.Builder(CROSS_FADE_DURATION)
                        .setCrossFadeEnabled(true)
                        .build()

        // Crops to fill, then rounds the corners by the tv_card_radius dimension, read once in
        // pixels from the application-wide context when the companion is first used.
        val defaultOptions = RequestOptions()
                .transform(
                        CenterCrop(),
                        RoundedCorners(VHXApplication.context.resources.getDimensionPixelSize(R.dimen.tv_card_radius))
                )
    }

    init {

        // Inflates with this view as the root, so the ids below resolve among its children; it
        // must run before the findViewById calls.
        View.inflate(context, R.layout.view_vhx_list_item_thumbnail, this)

        layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        thumbnailImageView = findViewById(R.id.item_thumb)
        liveBadgeView = findViewById(R.id.live_badge_view)
        progressBar = findViewById(R.id.item_progress)
        itemDuration = findViewById(R.id.item_duration)
        lockView = findViewById(R.id.lock)
        itemsCountBadgeView = findViewById(R.id.product_items_count_badge)

        loadThumbPlaceholder()
    }

    fun getThumbnailImageView(): ImageView {
        return thumbnailImageView
    }

    /**
     * Overlays are hidden with INVISIBLE so they keep their layout space, except the progress bar,
     * which becomes GONE; the items-count badge and any loaded image are left as they are.
     */
    fun clear() {

        lockView.visibility = View.INVISIBLE
        liveBadgeView.visibility = View.INVISIBLE
        progressBar.visibility = View.GONE
        itemDuration.visibility = View.INVISIBLE

        compositeDisposable.clear()

        loadThumbPlaceholder()
    }

    private fun loadThumbPlaceholder() {

        with(thumbnailImageView) {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(R.drawable.tv_thumb_placeholder)
        }
    }

    /**
     * SQUARE and VERTICAL pick their own image variants, and any other type uses the list
     * thumbnail. Overlays then follow the item's kind: a live OTT video, a live event, or any
     * other OTT video.
     */
    fun bind(itemContext: ItemContext<*>, thumbnailType: ThumbnailType, isDetailsThumbnail: Boolean = false) {

        val item = itemContext.item

        val thumbnailUrl = when (thumbnailType) {
            ThumbnailType.SQUARE -> item.getSquareThumbnailOrBlank()
            ThumbnailType.VERTICAL -> item.getVerticalThumbnailOrBlank()
            else -> item.getListThumbnailOrBlank()
        }

        with(thumbnailImageView) {
            scaleType = ImageView.ScaleType.CENTER_CROP

            GlideApp.with(context.applicationContext)
                    .load(thumbnailUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(CROSS_FADE_FACTORY))
                    .apply(defaultOptions)
                    .into(this)
        }

        val isProductItemDisplayedInAProductContext = itemContext.parent is ContextParent.Product
        // Gives false when the parent or its id is null. The id is checked even for non-Product
        // parents, but it only counts together with the Product check.
        val hasAccessToParentProduct = itemContext.parent?.id?.let(AccessController::isProductUnlocked) ?: false

        // && binds tighter than ||, so the lock hides if the thumbnail is a details thumbnail, if
        // the parent is an unlocked Product, or if the item context is not locked. Example: a
        // locked item under an unlocked Product parent hides the lock, while the same item under
        // any other parent shows it.
        lockView.visibility =
                if (isDetailsThumbnail || isProductItemDisplayedInAProductContext && hasAccessToParentProduct || !itemContext.isLocked()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

        val videoForLiveStatusOrNull = (item as? OttVideo)?.takeIf { it.isLiveVideo }

        if (videoForLiveStatusOrNull != null) {
            // item is a live event video
            liveBadgeView.visibility = View.VISIBLE

            // accessAllowed is always false here. If getLiveInfo returns null, the badge is shown
            // with its state unchanged.
            videoForLiveStatusOrNull.getLiveInfo()
                    ?.toLiveBadgeViewState(accessAllowed = false)
                    ?.let { liveBadgeViewState ->
                        liveBadgeView.setState(liveBadgeViewState)
                    }
        } else if (item is LiveEvent) {
            // item is a live event (not a video)
            liveBadgeView.visibility = if (isDetailsThumbnail) View.INVISIBLE else View.VISIBLE

            item.getLiveInfo()
                    ?.toLiveBadgeViewState(accessAllowed = false)
                    ?.let { liveBadgeViewState ->
                        liveBadgeView.setState(liveBadgeViewState)
                    }
        } else if (item is OttVideo) {
            // item is not a live video

            liveBadgeView.visibility = View.INVISIBLE

            val duration = item.getFormattedDuration()

            if (thumbnailType == ThumbnailType.DEFAULT && duration.isNotBlank()) {
                itemDuration.text = duration
                // The visibility change runs in a posted runnable, so it lands after the current
                // message, later than the text.
                post {
                    itemDuration.visibility = View.VISIBLE
                }
            }

            // The returned subscription goes into compositeDisposable so that clear() can end it.
            PlayStateController.syncWithPlayStateFor(progressBar, item.id).addTo(compositeDisposable)
        }
    }

    fun forceHideLock() {
        lockView.visibility = View.GONE
    }

    fun setItemsCount(itemsCount: Int) {

        // Example: 120 shows "100+", 75 shows "50+", and 49 shows "49".
        val displayedItemsCount = when {
            itemsCount >= 100 -> "100+"
            itemsCount >= 50 -> "50+"
            else -> itemsCount.toString()
        }

        itemsCountBadgeView.visibility = View.VISIBLE
        itemsCountBadgeView.text = displayedItemsCount
    }

    fun setImageDrawable(drawable: Drawable?, scaleType: ImageView.ScaleType? = null) {

        thumbnailImageView.setImageDrawable(drawable)

        if (scaleType != null) {
            thumbnailImageView.scaleType = scaleType
        }
    }
}
