/*
 * Plays videos from a StubOttServer through the player under Robolectric and checks the order of
 * listener callbacks and the state of the underlying ExoPlayer. Each callback adds a string to
 * events and each error goes to errors, so a test can compare the exact sequence. play fetches the
 * video and its text tracks with blocking calls, builds PlaybackInfo from them, then loads and
 * starts playback. idleUntil then moves the main looper forward in 50 ms steps until a condition
 * holds, an error arrives or 20 seconds pass.
 */
package com.valrebex.player.core

import android.os.Looper
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.CustomPlayerView
import com.valrebex.player.ott.api.OttClient
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import stubs.server.StubOttServer
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class VimeoVideoPlayerTest {
    private val server = StubOttServer().start()
    private val parent = FrameLayout(RuntimeEnvironment.getApplication())
    private val player = VimeoVideoPlayer(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<Exception>()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
        // The player puts its view into parent, which is where the first test later finds the
        // CustomPlayerView at index 0.
        player.setParentView(parent)
        player.addVideoPlayerListener(object : SimpleVimeoVideoPlayerListener {
            override fun onLoadingVideo() { events += "loading" }
            override fun onVideoLoaded() { events += "loaded" }
            override fun onTracksLoaded() { events += "tracks" }
            override fun onVideoPlayerStarted() { events += "started" }
            override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) { events += "subtitles $currentSubtitleTrackId" }
            override fun onVideoPlayerFinished() { events += "finished" }
            override fun onVideoPlayerError(exception: Exception) { errors += exception }
        })
    }

    @After
    fun tearDown() {
        player.removeVideoPlayer()
        server.stop()
    }

    private fun play(videoId: Long) {
        val video = OttClient.instance.getOttVideo(videoId).blockingGet()
        val textTracks = OttClient.instance.textTracksFor(videoId).blockingGet()
        player.loadVideo(PlaybackInfo.Builder.fromOttVideo(video).setTextTracks(textTracks).build())
        player.startPlayback()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // The loop also stops on the first error, so a refused load does not wait out the whole
        // deadline.
        while (!done() && errors.isEmpty() && System.currentTimeMillis() < deadline) {
            // Idling the shadow main looper runs posted player work; the short sleep gives
            // background loading threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun `a free video plays its stream with the chosen speed and subtitles`() {
        play(1001)
        idleUntil { "started" in events }
        // Speed and subtitles change only after "started", so the "subtitles en" event is expected
        // between "started" and "finished".
        player.playbackSpeed = 1.5f
        player.selectedTextTrackId = "en"
        idleUntil { "finished" in events }

        assertEquals(emptyList<Exception>(), errors)
        assertEquals(listOf("loading", "tracks", "loaded", "started", "subtitles en", "finished"), events)
        val exoPlayer = (parent.getChildAt(0) as CustomPlayerView).player!!
        assertEquals(1.5f, exoPlayer.playbackParameters.speed)
        assertTrue(exoPlayer.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && it.getTrackFormat(0).id == "en" })
    }

    @Test
    fun `a paid video's stream is refused and the error reaches the listener with its code`() {
        play(1002)
        // The condition is never true, so the loop ends only when the refusal reaches the listener
        // or the 20-second deadline passes.
        idleUntil { false }

        assertEquals(403, (errors.single() as HttpException).code())
        // Only "loading" was reported, because the refusal arrives before any tracks or load
        // callback.
        assertEquals(listOf("loading"), events)
    }
}
