/*
 * Fragment that shows a PlaybackPreferencesView and passes state updates to it.
 */
package tv.vhx.video.playback.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class PreferenceOptionChooserFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return PlaybackPreferencesView(inflater.context)
    }

    /**
     * Before the view is created or after it is destroyed, the state is dropped, not kept.
     */
    fun setState(state: PlaybackPreferencesView.State) {
        (view as? PlaybackPreferencesView)?.setState(state)
    }
}
