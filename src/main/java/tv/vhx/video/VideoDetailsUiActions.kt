/*
 * Carries out the view model's UI requests on the fragment: switching between the expanded and
 * collapsed layouts, routing navigation, and opening dialogs and child fragments. Collapsing
 * records whether the video was playing, and expanding reads that record to decide whether to
 * resume. Methods that call requireContext or requireArguments throw if the fragment is not
 * attached.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.showCryptoError
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.metadata.MetadataSearchFragment

/** What the video screen does for its view model and its views: layout changes, navigation and dialogs. */
class VideoDetailsUiActions(private val fragment: VideoDetailsFragment) : VideoDetailsViewModel.UiActions {

    override fun expand(dispatchScreenEvent: Boolean, endAction: () -> Unit) {
        fragment.constraints.applyConstraints(fragment.detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
        // Resumes only if the last collapse recorded that playback was running; the flag is not
        // reset here.
        if (fragment.wasPlayingBeforeCollapsing) fragment.playbackControlGlue.play()
        // Callers pass false when a screen event should not be re-sent, for example when no screen
        // change is meant.
        if (dispatchScreenEvent) fragment.sendScreenEvent()
        fragment.notifyUiStateChangeToChildFragments(VideoDetailsFragment.VideoDetailUiStateListener.UiState.EXPANDED)
        // endAction runs last, after the layout and the child fragments are updated.
        endAction()
    }

    override fun collapse(endAction: () -> Unit) {
        // Recorded before the layout changes so that expand can restore playback; collapsing
        // itself does not pause.
        fragment.wasPlayingBeforeCollapsing = fragment.playbackControlGlue.playerAdapter.isPlaying()
        fragment.constraints.applyConstraints(fragment.detailsBinding.container, VideoDetailConstraints.State.COLLAPSED)
        fragment.notifyUiStateChangeToChildFragments(VideoDetailsFragment.VideoDetailUiStateListener.UiState.COLLAPSED)
        endAction()
    }

    override fun onNewVideoRect(videoRect: Rect) {
        // Only the picture-in-picture params are refreshed; the rect is not passed on.
        fragment.homeActivity?.updatePipParams()
    }

    override fun close() {
        fragment.notifyUiStateChangeToChildFragments(VideoDetailsFragment.VideoDetailUiStateListener.UiState.DISMISSED)
        // Child fragments hear DISMISSED before the pop removes this screen.
        fragment.parentFragmentManager.popBackStack()
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        fragment.homeActivity?.navigateTo(navigationTarget)
    }

    override fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
        // The gate action is built asynchronously and routed on the main thread; if building it
        // fails, a load-error toast shows and no navigation happens.
        GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { VHXApplication.showToast(R.string.general_content_load_title_error) }) {
                navigateTo(GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(it))
            }
    }

    /**
     * Item actions that are denied get the same gate handling as onAccessDenied.
     */
    fun onItemAction(accessDenied: AccessResult.AccessDenied) = onAccessDenied(accessDenied)

    override fun openMetadataSearch(metadata: SearchableMetadata) {
        // Nothing opens until the video context holds an item, because its id goes into the
        // search's analytics.
        val video = fragment.model.videoContext.value?.item ?: return
        val metadataFragment = MetadataSearchFragment.newInstance(metadata, video.id, AnalyticsItemType.Video)
        // startObserving is called before the transaction, and its loading waits until the
        // fragment has started.
        metadataFragment.startObserving()
        // The search is added over the video info container and pushed onto the child back stack,
        // so pressing back removes it and shows the details again.
        fragment.childFragmentManager.beginTransaction()
            .add(R.id.video_info_container, metadataFragment, "tv.vhx.video.metadata.MetadataSearchFragment")
            .addToBackStack("tv.vhx.video.metadata.MetadataSearchFragment")
            .commit()
    }

    override fun openCollectionDetails(id: Long, isCategory: Boolean) {
        val collectionFragment = CollectionDetailsFragment.newInstance(id).apply {
            // The flag is written into the arguments bundle that newInstance created;
            // requireArguments throws if there is none.
            requireArguments().putBoolean(ItemDetailsFragment.FORCE_HIDE_DETAILS_EXTRA, isCategory)
        }
        navigateTo(collectionFragment.toNavigationTarget(id.toString()))
    }

    override fun showSortItemsDialog() {
        // Three orderings are offered, with the current one selected; picking another writes it to
        // the view model.
        SortItemsDialogFactory.show(fragment.requireContext(), SortItemsDialogFactory.State(
            selectedOption = fragment.model.ordering,
            options = listOf(SortItemsDialogFactory.Ordering.Default, SortItemsDialogFactory.Ordering.ReleaseDate, SortItemsDialogFactory.Ordering.Alphabetical),
            onSelectedOptionChanged = { fragment.model.ordering = it },
        ))
    }

    override fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessResult.AccessDenied) -> Unit) {
        // The dialog is kept on the fragment as itemActionDialog.
        fragment.itemActionDialog = ItemActionsDialog.showActionsDialog(
            fragment.requireContext(),
            fragment.model.getItemActionsController(),
            itemContext,
            actions,
            onAccessDenied = onAccessDenied,
        )
    }

    override fun setReminder(itemContext: ItemContext<*>) {
        // A new controller is made for each call.
        SetReminderController(fragment.requireContext()).forItem(itemContext)
    }

    override fun showPostCommentErrorMessage(errorMessage: String) {
        VHXApplication.showToast(errorMessage)
    }

    override fun showHdcpErrorMessage(exception: MediaCodec.CryptoException, onDismiss: () -> Unit) {
        // onDismiss is handed to the crypto error dialog.
        fragment.showCryptoError(exception, onDismiss)
    }
}
