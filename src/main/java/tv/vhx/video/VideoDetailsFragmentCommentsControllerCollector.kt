package tv.vhx.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.controllers.access.AccessController

// Rebuilds the comments tab state whenever the comments controller changes.
class VideoDetailsFragmentCommentsControllerCollector(private val fragment: VideoDetailsFragment) :
  suspend (CoroutineScope) -> Unit {
  /**
   * For each comments controller the view model offers, sends a screen event and replaces the
   * comments tab state, or sets it to null when there is no controller.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    fragment.model.commentsController.collectLatest { controller ->
      fragment.sendScreenEvent()
      // isPosting is carried over from the previous state, so a post in progress survives a
      // controller change; with no previous state it starts as false.
      fragment._commentsTabState.value = controller?.let {
        VideoDetailTab.CommentsTab.State(
          canComment = AccessController.canComment(controller.itemContext),
          isPosting = fragment._commentsTabState.value?.isPosting ?: false,
          onViewAction = fragment::onCommentsViewAction,
        )
      }
    }
  }
}
