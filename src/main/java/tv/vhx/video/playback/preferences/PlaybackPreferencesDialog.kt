/*
 * Fills a PlaybackPreferencesView with every PlaybackSpeed in declaration order, with the saved
 * speed checked. Choosing a speed saves it, applies it to the parent video screen's player if
 * there is one, and closes the dialog.
 */
package tv.vhx.video.playback.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import tv.vhx.VHXApplication
import tv.vhx.video.VideoDetailsFragment

/** The playback speed chooser of the phone player; the choice applies now and is remembered. */
class PlaybackPreferencesDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        PlaybackPreferencesView(inflater.context).apply {
            setState(PlaybackPreferencesView.State(
                PlaybackSpeed.values().map { it.toString() },
                VHXApplication.preferences.playbackSpeed.ordinal,
            ) { index ->
                val speed = PlaybackSpeed.values()[index]
                // The index maps back to the enum by position, matching the order the labels were
                // listed in, so it also equals the ordinal used to check the saved speed.
                VHXApplication.preferences.playbackSpeed = speed
                (parentFragment as? VideoDetailsFragment)?.playbackControlGlue?.setPlaybackSpeed(speed.value)
                dismiss()
            })
        }
}
