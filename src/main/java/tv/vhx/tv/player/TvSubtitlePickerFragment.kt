/*
 * Builds one checkable action per text track label from the arguments, checks the current index,
 * reports the clicked index and pops itself off the back stack. The dismiss listener runs from
 * onDestroy.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction

/** Lists the video's subtitle tracks during TV playback and reports the picked index. */
class TvSubtitlePickerFragment : GuidedStepSupportFragment() {
    var subtitleSelectedListener: ((Int) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val current = requireArguments().getInt("current_text_track_index")
        // A missing label list adds no actions; the action id is the list index, so the track at
        // index 2 reports 2.
        requireArguments().getStringArrayList("text_track_array")?.forEachIndexed { index, label ->
            actions.add(GuidedAction.Builder(requireContext()).id(index.toLong()).title(label).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(index == current).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        subtitleSelectedListener?.invoke(action.id.toInt())
        parentFragmentManager.popBackStack()
    }

    override fun onDestroy() {
        super.onDestroy()
        onDismissListener?.invoke()
    }
}
