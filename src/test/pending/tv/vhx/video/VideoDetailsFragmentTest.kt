package tv.vhx.video

import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import com.valrebex.player.ott.models.video.LiveStatus
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.video.player.PlayerView

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    private fun open(fragment: VideoDetailsFragment, done: () -> Boolean): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, VideoDetailsFragment.TAG).commitNow()
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return activity
    }

    @Test
    fun freeVideoStartsPlayingAndOffersItsNextVideo() {
        val fragment = VideoDetailsFragment.newInstance(1001L)
        open(fragment) { fragment.model.playerViewState.value.playbackState == PlayerView.PlaybackState.PLAYING && !fragment.model.playlist.value.isNullOrEmpty() }

        assertEquals("Polar Night", fragment.model.videoContext.value?.item?.title)
        assertEquals(PlayerView.PlaybackState.PLAYING, fragment.model.playerViewState.value.playbackState)
        assertEquals(1002L, fragment.model.playlist.value?.first()?.id)
    }

    @Test
    fun liveEventShowsItsLiveVideoAndSetsAReminder() {
        val fragment = VideoDetailsFragment.newInstanceForLiveEvent(300L)
        val activity = open(fragment) { fragment.model.videoContext.value != null }

        val videoContext = fragment.model.videoContext.value!!
        assertEquals(1031L, videoContext.item.id)
        assertEquals(LiveStatus.STARTED, videoContext.item.liveStatus)

        fragment.videoDetailsUiActions.setReminder(videoContext)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("Launch Night Live", intent.getStringExtra(CalendarContract.Events.TITLE))
    }
}
