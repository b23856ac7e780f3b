/*
 * Lists an Off entry followed by the labels of the parent player's text tracks. Choosing an entry
 * saves that track's language or label as the preferred text track, applies the track to the
 * player and closes the dialog. Without a parent video screen, the list holds only Off.
 */
package tv.vhx.video.playback.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getLanguageOrLabel
import tv.vhx.video.VideoDetailsFragment

/** The subtitles chooser of the phone player: "Off" then the video's text tracks; the choice is remembered. */
class SubtitlesDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val glue = (parentFragment as? VideoDetailsFragment)?.playbackControlGlue
        val tracks = glue?.playerAdapter?.getTextTracks().orEmpty()
        return PlaybackPreferencesView(inflater.context).apply {
            // Positions are shifted by one for Off: a selected track at index 2 checks button 3,
            // and no selected track gives indexOf -1 plus 1, which is 0 and checks Off.
            setState(PlaybackPreferencesView.State(
                listOf(getString(R.string.video_player_subtitles_off_text)) + tracks.map { it.label },
                tracks.indexOf(glue?.playerAdapter?.getSelectedTextTrack()) + 1,
            ) { index ->
                val track = tracks.getOrNull(index - 1)
                // Choosing Off gives a null track, so null is saved and null is passed to the
                // glue.
                VHXApplication.preferences.setTextTrackId(track?.getLanguageOrLabel())
                glue?.onTextTrackSelected(track)
                dismiss()
            })
        }
    }
}
