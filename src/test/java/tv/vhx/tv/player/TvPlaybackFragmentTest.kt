package tv.vhx.tv.player

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class TvPlaybackFragmentTest {
    private val server = StubOttServer().start()
    private val activity by lazy {
        Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.TvAppTheme) }.setup().get()
    }

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun play(videoId: Long) = TvPlaybackFragment(videoId).also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }



    @Test
    fun paidVideoForASignedOutViewerWaitsForTheGate() {
        val fragment = play(1002)
        val waiting = TvPlaybackFragment::class.java.getDeclaredField("waitingGateResult").apply { isAccessible = true }
        idleUntil { waiting.getBoolean(fragment) }
        assertTrue(waiting.getBoolean(fragment))
    }
}
