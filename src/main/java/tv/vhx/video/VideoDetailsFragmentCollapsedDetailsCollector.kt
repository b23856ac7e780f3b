/*
 * Collects the view model's collapsed-header state and writes its thumbnail, subtitle and title
 * into the player binding; it runs as a suspend block given the fragment's scope.
 */
package tv.vhx.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.util.imaging.loadImage

// Keeps the collapsed player header in sync with the view model.
class VideoDetailsFragmentCollapsedDetailsCollector(private val fragment: VideoDetailsFragment) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // collectLatest cancels an unfinished update when a newer state arrives, and a null state
    // leaves the header showing what it last had.
    fragment.model.collapsedDetailsViewState
      .collectLatest { collapsedDetailsViewState ->
        collapsedDetailsViewState ?: return@collectLatest

        fragment.playerBinding.videoThumbnailCollapsed.loadImage(collapsedDetailsViewState.thumbnail)
        fragment.playerBinding.collapsedSubtitle.setText(collapsedDetailsViewState.subtitle)
        fragment.playerBinding.collapsedTitle.setText(collapsedDetailsViewState.title)
      }
  }
}
