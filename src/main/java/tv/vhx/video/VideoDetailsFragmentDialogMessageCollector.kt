/*
 * Collects the view model's dialog messages and shows each non-null one. When the dialog is
 * dismissed, VideoDetailsFragmentDialogDismissCallback writes null back into the same flow.
 */
package tv.vhx.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.dialog.showDialogMessage

// Shows every dialog message emitted by the view model.
class VideoDetailsFragmentDialogMessageCollector(private val fragment: VideoDetailsFragment) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    fragment.model.dialogMessage
      .collectLatest { messageTitleAndMessage ->
        messageTitleAndMessage ?: return@collectLatest

        // The null written on dismiss is skipped by the check above, so clearing the message opens
        // no dialog.
        fragment.showDialogMessage(
          title = messageTitleAndMessage.title,
          message = messageTitleAndMessage.message,
          onDismiss = VideoDetailsFragmentDialogDismissCallback(fragment),
        )
      }
  }
}
