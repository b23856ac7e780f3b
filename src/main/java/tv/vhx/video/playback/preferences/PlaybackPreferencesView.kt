/*
 * Rebuilds a radio group from a State on each setState call, one button per option, and reports
 * the chosen position through the state's callback.
 */
package tv.vhx.video.playback.preferences

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

/** The choices of one playback preference (speed, quality or subtitles), the selected one checked. */
class PlaybackPreferencesView(context: Context) : RadioGroup(context) {

    data class State(val options: List<String>, val selectedIndex: Int, val onOptionSelected: (Int) -> Unit)

    fun setState(state: State) {
        /**
         * Detached first, so adding the pre-checked button does not fire the previous callback.
         */
        setOnCheckedChangeListener(null)
        removeAllViews()
        val ids = state.options.mapIndexed { index, label ->
            View.generateViewId().also { addView(RadioButton(context).apply { id = it; text = label; isChecked = index == state.selectedIndex }) }
        }
        /**
         * Each checked id maps back to its option's position through the generated ids, which
         * View.generateViewId keeps from clashing with other views.
         */
        setOnCheckedChangeListener { _, checkedId -> state.onOptionSelected(ids.indexOf(checkedId)) }
    }
}
