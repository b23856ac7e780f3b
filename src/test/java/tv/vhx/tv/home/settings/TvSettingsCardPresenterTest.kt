/*
 * Verifies that settings cards show "title: value" for boolean preferences and that toggling one
 * flips the stored preference. A single presenter and view holder are created per test instance
 * and rebound for each card, so card() always reads back the most recently bound option.
 */
package tv.vhx.tv.home.settings

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.R
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class TvSettingsCardPresenterTest {
    private val presenter = TvSettingsCardPresenter()
    private val holder = presenter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()))

    /**
     * Binds the option into the shared holder and joins the title and value texts, e.g. "Loop
     * Videos: On".
     */
    private fun card(option: Settings): String {
        presenter.onBindViewHolder(holder, option)
        return "${holder.view.findViewById<TextView>(R.id.settingsCardTitle).text}: ${holder.view.findViewById<TextView>(R.id.settingsCardPreferenceValue).text}"
    }

    /**
     * Casting to BooleanPreference throws ClassCastException for any other preference type. As the
     * assertions below show, setValue() with no argument flips the stored value.
     */
    private fun toggle(option: Settings.Option) = (option.preference as Preference.BooleanPreference).setValue()

    @Test
    fun loopAndContinuousPlaybackToggleTheStoredPreferencesAndShowTheirValue() {
        assertEquals("Continuous Playback: On", card(Settings.ContinuousPlayback))
        toggle(Settings.ContinuousPlayback)
        toggle(Settings.LoopVideos)
        assertFalse(VHXApplication.preferences.continuousPlayback)
        assertTrue(VHXApplication.preferences.loopVideos)
        assertEquals("Continuous Playback: Off", card(Settings.ContinuousPlayback))
        assertEquals("Loop Videos: On", card(Settings.LoopVideos))
        // Also checks menu membership: Logout appears under ManageAccount, and LoginOrSubscribe
        // appears in the signed-out main menu.
        assertTrue(Settings.Logout in Settings.ManageAccount.options && Settings.LoginOrSubscribe in Settings.Main.SignedOut.options)
    }
}
