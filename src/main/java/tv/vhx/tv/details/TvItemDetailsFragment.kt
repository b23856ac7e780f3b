/*
 * A leanback details screen driven by TvItemDetailsViewModel, which is built from the item context
 * stored in the arguments. onCreate maps each row class to a presenter and then follows the
 * model's state in two ways. The rows paging data feeds the adapter, and every state refreshes the
 * overview row's actions and, for live events, its Watch Live action. Action clicks go through the
 * activity as NavigationController to playback, metadata searches or call-to-action targets.
 */
package tv.vhx.tv.details

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.dialog.showQaListPreferencePicker
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.routing.ItemFragmentFactory
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.details.playlist.row.PlaylistRow
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.details.row.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.details.series.row.SeriesRow
import tv.vhx.tv.presenter.ItemsRowPresenter
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/** An item's details: its overview with actions, then its rows (seasons, videos, what's included, past events). */
class TvItemDetailsFragment : DetailsSupportFragment() {

    /**
     * This runs on first access to the model. requireArguments throws when the fragment has no
     * arguments, so create the fragment through newInstance.
     */
    internal val model by viewModels<TvItemDetailsViewModel> {
        val itemContext = with(FragmentBundleHelper) {
            requireArguments().getTypedItemContext<Item>(ARG_ITEM, BrandInteractor.siteApiClient, VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
        }
        TvItemDetailsViewModel.Factory(itemContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The overview row shows the title and description through DescriptionPresenter and sends
        // its action clicks to onActionClicked.
        val overviewPresenter = FullWidthDetailsOverviewRowPresenter(DescriptionPresenter).apply {
            setOnActionClickedListener(::onActionClicked)
        }
        // Each row class gets its own presenter, and the series and playlist presenters receive
        // this fragment's child fragment manager.
        val rowsAdapter = PagingObjectAdapter<Row>(
            ClassPresenterSelector()
                .addClassPresenter(ItemDetailsOverviewRow::class.java, overviewPresenter)
                .addClassPresenter(ListRow::class.java, ItemsRowPresenter.getInstance())
                .addClassPresenter(SeriesRow::class.java, SeriesRow.Presenter(childFragmentManager))
                .addClassPresenter(PlaylistRow::class.java, PlaylistRow.Presenter(childFragmentManager))
        )
        adapter = rowsAdapter
        // Both values are getters, so they are read at click time from the model and the current
        // activity, not when the listener is created.
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            override val itemRouter get() = model.itemRouter
            override val navigationController get() = activity as? NavigationController
        }
        lifecycleScope.launch {
            // distinctUntilChanged stops the same paging data from being submitted again when only
            // the actions or the My List flag change. collectLatest cancels a pending submitData
            // when newer data arrives.
            launch { model.itemViewState.map { it.rowsPagingData }.distinctUntilChanged().collectLatest(rowsAdapter::submitData) }
            // collect never returns, so the rows collection above runs in its own child launch in
            // order not to be blocked by this one.
            model.itemViewState.collect { state ->
                state.ctaList?.let { model.itemDetailsOverviewRow?.updateActions(it, state.isOnMyList) }
                // a live event: Watch Live while its latest video is live, as loaded and then from each status check
                val event = state.item as? LiveEvent ?: return@collect
                // A status check replaces the id and status of the loaded reference. If the event
                // has no latestVideo, a status check alone yields nothing and the action stays as
                // it is.
                val latest = state.latestVideoLiveStatus?.let { event.latestVideo?.copy(id = it.latestVideoId, status = it.liveStatus) } ?: event.latestVideo ?: return@collect
                // Watch Live is enabled only for STARTED. The video is wrapped as a temporary
                // video of the event, with the state's context parent.
                model.itemDetailsOverviewRow?.updateWatchLive(ItemContext(latest.toTemporaryVideo(event), state.contextParent), latest.status == LiveStatus.STARTED)
            }
        }
    }

    /**
     * Without a NavigationController activity, every action is ignored, My List included.
     */
    private fun onActionClicked(action: Action) {
        val navigationController = activity as? NavigationController ?: return
        // Start, Resume, Start Over and Watch Live open the player on their own item context.
        // SetReminder and PreOrdered do nothing here, and every other call to action goes to
        // CallToActionRouter for the model's screen.
        when (action) {
            is ItemAction.MyList -> model.toggleMyList()
            is ItemAction.Trailer -> {
                val item = model.itemViewState.value.item
                // The trailer id comes from a collection, then from a product. Other items, or
                // items without a trailer, do nothing.
                val trailerId = (item as? Collection)?.trailerId ?: (item as? OTTProduct)?.trailerVideoId ?: return
                // The player gets a Video that has only its id set and no context parent.
                navigationController.navigateTo(ItemFragmentFactory.createPlaybackFragment(ItemContext(Video().apply { id = trailerId }, null)))
            }
            is ItemAction.Metadata -> {
                val metadata = (model.itemViewState.value.item as? MetadataHolder)?.metadata ?: return
                // The order is cast, crew, genres, then tags, and a missing list counts as empty.
                // For example, with 2 cast and 1 genre, indices 0 and 1 are cast and index 2 is
                // the genre.
                val values = metadata.cast.orEmpty().map { SearchableMetadataImpl("cast", it.actor) } +
                    metadata.crew.orEmpty().map { SearchableMetadataImpl("crew", it.name) } +
                    metadata.genres.orEmpty().map { SearchableMetadataImpl("genre", it.name) } +
                    metadata.tags.orEmpty().map { SearchableMetadataImpl("tag", it.name) }
                // The picker shows only the query values, so the same name under two keys appears
                // twice, and which is an index into values.
                showQaListPreferencePicker(values.map { it.queryValue }.toTypedArray()) { which ->
                    val value = values[which]
                    val contentType = ItemsPagingSourceFactory.ContentType.MetadataSearch(value.queryKey, value.queryValue)
                    // The navigation target is keyed "metadata:key:value", such as
                    // "metadata:genre:Drama".
                    navigationController.navigateTo(TvItemsGridFragment.newInstance(null, value.queryValue, model.screen, contentType)
                        .toNavigationTarget("metadata:${value.queryKey}:${value.queryValue}"))
                }
            }
            is ItemAction.TvCallToAction -> when (val cta = action.callToAction) {
                is CallToAction.StartWatching -> navigationController.navigateTo(ItemFragmentFactory.createPlaybackFragment(cta.itemContext))
                is CallToAction.ResumeWatching -> navigationController.navigateTo(ItemFragmentFactory.createPlaybackFragment(cta.itemContext))
                is CallToAction.StartOver -> navigationController.navigateTo(ItemFragmentFactory.createPlaybackFragment(cta.itemContext))
                is CallToAction.WatchLive -> navigationController.navigateTo(ItemFragmentFactory.createPlaybackFragment(cta.itemContext))
                is CallToAction.SetReminder, is CallToAction.PreOrdered -> Unit
                else -> navigationController.navigateTo(CallToActionRouter(model.screen).getTargetFor(cta))
            }
        }
    }

    /**
     * Casts every bound item to Item and shows its title and description.
     */
    private object DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            vh.title.text = (item as Item).title
            vh.body.text = item.description
        }
    }

    companion object {
        /**
         * newInstance stores the item context under this key, and the model factory reads it back
         * from the same key.
         */
        private const val ARG_ITEM = "TvItemDetailsFragment.Item"

        fun newInstance(itemContext: ItemContext<out Item>) = TvItemDetailsFragment().apply {
            arguments = Bundle().apply { with(FragmentBundleHelper) { putItemContext(ARG_ITEM, itemContext) } }
        }
    }
}
