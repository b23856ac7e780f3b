package tv.vhx.video

/** Lets the [OrientationManager] read and set the orientation of the video screen's activity. */
class VideoDetailsFragmentOrientationCallback(private val fragment: VideoDetailsFragment) : OrientationManager.Callback {
    override val requestedOrientation: Int?
        get() = fragment.activity?.requestedOrientation

    override fun setOrientation(orientation: Int) = fragment.setOrientation(orientation)
}
