/*
 * Plays videos in TvPlaybackFragment inside a plain FragmentActivity backed by the stub server. It
 * checks playback, the speed and subtitle pickers, recovery after the concurrent-view dialog, the
 * up-next video, and a paid video waiting on the gate. Private state is reached by reflection: the
 * playbackControlsGlue field, the waitingGateResult flag and the handler methods named in press.
 * The activity is lazy, so it is built only after setUp has pointed the base URL at the stub.
 * idleUntil advances the main looper in steps until a condition holds.
 */
package tv.vhx.tv.player

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.signInViewer
import tv.vhx.tv.home.OttDialog
import tv.vhx.video.playback.preferences.PlaybackSpeed

@RunWith(RobolectricTestRunner::class)
class TvPlaybackFragmentTest {
    private val server = StubOttServer().start()
    /**
     * The theme is set before setup() so the fragment's views inflate with the TV theme.
     */
    private val activity by lazy {
        Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.TvAppTheme) }.setup().get()
    }

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each round advances the main looper clock by 50 ms and sleeps 10 ms so background work can
     * post back. After 20 seconds it returns silently and leaves the caller's assertion to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun play(videoId: Long) = TvPlaybackFragment(videoId).also {
        // commitNow attaches the fragment synchronously, so its lifecycle has run before play
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * Reads the private glue field by reflection; getDeclaredField throws NoSuchFieldException if
     * the field is renamed.
     */
    private fun TvPlaybackFragment.glue() = TvPlaybackFragment::class.java.getDeclaredField("playbackControlsGlue")
        .apply { isAccessible = true }.get(this) as TvPlaybackControlGlue

    /**
     * Invokes a private no-argument method by name; a different signature makes getDeclaredMethod
     * throw NoSuchMethodException.
     */
    private fun TvPlaybackFragment.press(method: String) =
        TvPlaybackFragment::class.java.getDeclaredMethod(method).apply { isAccessible = true }.invoke(this)

    @Test
    fun freeVideoPlaysAndItsSpeedAndSubtitlePickersChangeThePlayer() {
        val fragment = play(1001)
        idleUntil { fragment.glue().isPlaying }
        assertTrue(fragment.glue().isPlaying)

        fragment.press("playbackSpeedPressed")
        shadowOf(Looper.getMainLooper()).idle()
        val speedPicker = activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackSpeedPickerFragment>().single()
        // Picks the action at X1_50's ordinal, which assumes the picker lists its actions in
        // PlaybackSpeed enum order. The choice must reach both the stored preference and the
        // player, as 1.5f.
        speedPicker.onGuidedActionClicked(speedPicker.actions[PlaybackSpeed.X1_50.ordinal])
        idleUntil { fragment.glue().isPlaying }
        assertEquals(PlaybackSpeed.X1_50, VHXApplication.preferences.playbackSpeed)
        assertEquals(1.5f, fragment.glue().playerAdapter.playbackSpeed)

        fragment.press("subtitlesPressed")
        shadowOf(Looper.getMainLooper()).idle()
        val subtitlePicker = activity.supportFragmentManager.fragments.filterIsInstance<TvSubtitlePickerFragment>().single()
        // Choosing the first subtitle action must make the stored selection resolve to the glue's
        // first text track.
        subtitlePicker.onGuidedActionClicked(subtitlePicker.actions[0])
        shadowOf(Looper.getMainLooper()).idle()
        val tracks = fragment.glue().textTracks!!
        assertEquals(tracks[0], VHXApplication.preferences.getSelectedTrack(tracks))
    }

    @Test
    fun signingTheOtherDevicesOutPlaysTheVideoAgain() {
        signInViewer()
        val fragment = play(1001)
        idleUntil { fragment.glue().isPlaying }
        // Pausing first means playback resuming can only come from handling the fragment result.
        fragment.glue().pause()
        // Simulates the concurrent-view dialog returning its sign-out-other-devices action through
        // the child fragment manager.
        fragment.childFragmentManager.setFragmentResult(OttDialog.CONCURRENT_VIEW, bundleOf(OttDialog.ACTION_KEY to OttDialog.MANAGE_DEVICES_SIGN_OUT))
        idleUntil { fragment.glue().isPlaying }
        assertTrue(fragment.glue().isPlaying)
    }

    @Test
    fun theUpNextVideoPlaysWhenTheFirstEnds() {
        // The stub control call grants user 5001 access to product 10 before sign-in. Video 1011
        // then plays, and when it ends the glue must move on to video 1012.
        server.control("stub/entitle?user=5001&product=10")
        signInViewer()
        val fragment = play(1011)
        idleUntil { fragment.glue().playbackInfo?.videoId == 1012L && fragment.glue().isPlaying }
        assertEquals(1012L, fragment.glue().playbackInfo?.videoId)
        assertTrue(fragment.glue().isPlaying)
    }

    @Test
    fun paidVideoForASignedOutViewerWaitsForTheGate() {
        val fragment = play(1002)
        // waitingGateResult is a private flag read by reflection; the test passes once a
        // signed-out viewer's paid video sets it.
        val waiting = TvPlaybackFragment::class.java.getDeclaredField("waitingGateResult").apply { isAccessible = true }
        idleUntil { waiting.getBoolean(fragment) }
        assertTrue(waiting.getBoolean(fragment))
    }
}
