/*
 * Collects playback failure reasons from the view model and hands each non-null one to the
 * fragment's handleError.
 */
package tv.vhx.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Forwards playback failures to the fragment's error handling.
class VideoDetailsFragmentPlaybackFailureCollector(private val fragment: VideoDetailsFragment) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    fragment.model.playbackFailureReason
      .collectLatest { playbackFailureReason ->
        playbackFailureReason ?: return@collectLatest

        fragment.handleError(playbackFailureReason)
      }
  }
}
