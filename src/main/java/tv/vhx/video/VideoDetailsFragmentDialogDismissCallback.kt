package tv.vhx.video

/** Clears the view model's dialog message once its dialog is dismissed. */
class VideoDetailsFragmentDialogDismissCallback(private val fragment: VideoDetailsFragment) : () -> Unit {
    override fun invoke() {
        fragment.model.dialogMessage.value = null
    }
}
