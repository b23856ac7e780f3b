/*
 * Shows every PlaybackSpeed as a checkable action with the stored speed checked, reports the
 * clicked one and pops itself off the back stack. The dismiss listener fires from onDestroy, so it
 * also runs when the step closes by other means.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import tv.vhx.VHXApplication
import tv.vhx.video.playback.preferences.PlaybackSpeed

/** Lists the playback speeds during TV playback and reports the picked one. */
class TvPlaybackSpeedPickerFragment : GuidedStepSupportFragment() {
    var playbackSpeedSelectedListener: ((PlaybackSpeed) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        PlaybackSpeed.values().forEach { speed ->
            actions.add(GuidedAction.Builder(requireContext()).id(speed.ordinal.toLong()).title(speed.toString()).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(speed == VHXApplication.preferences.playbackSpeed).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        playbackSpeedSelectedListener?.invoke(PlaybackSpeed.values()[action.id.toInt()])
        parentFragmentManager.popBackStack()
    }

    override fun onDestroy() {
        super.onDestroy()
        onDismissListener?.invoke()
    }
}
