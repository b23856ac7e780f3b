/*
 * Checks state kept in preferences: the first-launch flag is reported only once, the browsing flag
 * persists, login state follows a stored token, and a text-track choice that was cleared stays
 * cleared.
 */
package tv.vhx

import androidx.core.content.edit
import com.valrebex.player.core.TextTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class VHXPreferencesTest {

    private val preferences get() = VHXApplication.preferences

    @Test
    fun welcomeGatePolicyAndLoginStateFromPreferences() {
        assertEquals(Branded.WelcomeGatePolicy.first_launch, Branded.welcomeGatePolicy)
        // The first call reports a first launch and the second does not.
        assertTrue(preferences.firstTimeLaunchingApp())
        assertFalse(preferences.firstTimeLaunchingApp())
        assertFalse(preferences.isBrowsingEnabled || preferences.isLoggedIn)

        preferences.isBrowsingEnabled = true
        assertTrue(VHXPreferences(VHXApplication.context).isBrowsingEnabled)
        // Writing the token JSON straight into the preferences file, past the typed setter, shows
        // that isLoggedIn reads the stored token.
        VHXApplication.context.getSharedPreferences(VHXPreferences.FILE_NAME, 0)
            .edit { putString(VHXPreferences.PRIVATE_OAUTH_TOKEN, "{\"access_token\":\"a\"}") }
        assertTrue(preferences.isLoggedIn)
    }

    @Test
    fun subtitlesTurnedOffStayOffForTheNextVideo() {
        val english = TextTrack("en", "English", "https://cdn.example/en.vtt", "en", TextTrack.Type.SUBTITLES)
        assertEquals("en", preferences.getTextTrackId(listOf(english), english))

        // Storing null records that subtitles were turned off, so the same track list and default
        // now give null instead of "en".
        preferences.setTextTrackId(null)
        assertNull(preferences.getTextTrackId(listOf(english), english))
    }
}
