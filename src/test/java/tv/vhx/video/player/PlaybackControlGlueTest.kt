/*
 * Robolectric tests for PlaybackControlGlue running a real VimeoVideoPlayer that streams from a
 * StubOttServer. The glue writes its view state into `state` and reports actions through
 * actionCallback into `actions`, and the tests check both. Player events reach the glue only
 * through the listener that setUp registers, and teardown removes the player. A third test drives
 * OnPlayerAudioFocusChangeListener with fake controls that count how often play is called.
 */
package tv.vhx.video.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.widget.FrameLayout
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.api.OttClient
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.video.VideoErrorView
import tv.vhx.video.playback.OnPlayerAudioFocusChangeListener
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.player.PlayerView.PlaybackState

@RunWith(RobolectricTestRunner::class)
class PlaybackControlGlueTest {
    private val server = StubOttServer().start()
    private val player = VimeoVideoPlayer(RuntimeEnvironment.getApplication())
    /**
     * The glue publishes its player view state here, and the tests read the latest value.
     */
    private val state = MutableStateFlow(PlayerView.State())
    /**
     * Actions are kept in the order they arrive, and tests check the last one.
     */
    private val actions = mutableListOf<PlaybackControlGlue.Action>()
    private lateinit var glue: PlaybackControlGlue

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
        player.setParentView(FrameLayout(RuntimeEnvironment.getApplication()))
        // Because there is always a next video and never a previous one, SkipNext is reported as
        // enabled.
        val mediaInfo = object : PlaybackControlGlue.MediaInfoProvider {
            override fun hasNextMedia() = true
            override fun hasPreviousMedia() = false
            override fun isTrailer() = false
        }
        glue = PlaybackControlGlue(PlayerAdapter(player) {}, state, mediaInfo) {}
        glue.actionCallback = { actions += it }
        // Without this listener the glue would never see playback progress, and the state would
        // never reach PLAYING or ENDED.
        player.addVideoPlayerListener(glue.playerEventListener)
    }

    @After
    fun tearDown() {
        player.removeVideoPlayer()
        server.stop()
    }

    /**
     * Each round advances the main looper's clock by 50 ms and sleeps 10 ms for the network and
     * player threads. After 20 s of wall time it returns silently, so the next assertion reports
     * the timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun `a free video plays to its end through the glue and skip next asks for the next video`() {
        // This fetches video 1001 from the stub server synchronously.
        val video = OttClient.instance.getOttVideo(1001).blockingGet()
        glue.notifyMetadataLoaded(video)
        glue.notifyPlaybackInfoLoaded(PlaybackInfo.Builder.fromOttVideo(video).build(), true)
        glue.startPlayback(video)

        idleUntil { state.value.playbackState == PlaybackState.PLAYING }
        assertFalse(state.value.isLoading)
        assertFalse(state.value.showThumbnail)
        assertEquals(true, state.value.actions[PlayerAdapter.Action.SkipNext])
        assertTrue(state.value.showSeekBar)

        idleUntil { state.value.playbackState == PlaybackState.ENDED }
        assertEquals(PlaybackState.ENDED, state.value.playbackState)
        // At the end the position equals the duration, and both are four seconds.
        assertEquals("00:04 / 00:04", state.value.timeLabel)
        // Skipping next reports SkipNext and puts the glue back in IDLE.
        glue.controlsListener.onSkipNextPressed()
        assertEquals(PlaybackControlGlue.Action.SkipNext, actions.last())
        assertEquals(PlaybackState.IDLE, state.value.playbackState)
    }

    @Test
    fun `a network error shows the error panel and retry restarts where it stopped`() {
        // The IOException is wrapped as the cause of a plain Exception, and the glue is expected
        // to classify it as a NETWORK error.
        glue.playerEventListener.onVideoPlayerError(Exception(IOException("offline")))
        assertEquals(VideoErrorView.ErrorType.NETWORK, state.value.error)

        glue.controlsListener.onErrorButtonPressed(VideoErrorView.ErrorType.NETWORK)
        assertNull(state.value.error)
        assertTrue(actions.last() is PlaybackControlGlue.Action.RestartPlayback)
    }

    @Test
    fun `regaining the audio focus resumes only a video that losing it paused`() {
        // The activity only provides the listener's context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var playing = false
        var plays = 0
        val controls = object : PlayerControlInterface {
            override fun play() { plays++; playing = true }
            override fun pause() { playing = false }
            override fun skipNext() = Unit
            override fun skipPrevious() = Unit
            override fun isPlaying() = playing
        }
        val listener = OnPlayerAudioFocusChangeListener(object : OnPlayerAudioFocusChangeListener.ContextProvider {
            override fun getContext(): Context = activity
        }, controls)

        // A gain that no loss came before does not start playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0, plays)
        playing = true
        // A loss while playing pauses the controls.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(playing)
        // The gain that follows the loss resumes playback exactly once.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1, plays)
    }
}
