package tv.vhx.video

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.closeHomes
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.home.signInViewer
import tv.vhx.home.tap
import tv.vhx.home.texts
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.video.player.PlayerView

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {
    private val server = StubOttServer().start()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
    }

    // the application's player outlives the test: closing the homes releases it, and their pages stop listening to it
    @After
    fun tearDown() {
        closeHomes()
        server.stop()
    }

    private fun startWatchingNorthernLights(home: HomeActivity): VideoDetailsFragment {
        settle(3000)
        tap(home.window.decorView, "Northern Lights")
        settle(3000)
        tap(home.supportFragmentManager.fragments.filterIsInstance<CollectionDetailsFragment>().single().requireView(), "Start Watching")
        settle(500)
        return home.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single()
    }

    @Test
    fun `a free episode's details load from its series, it plays and offers the next episode, whose play opens its gate`() {
        val home = launchHome()
        val details = startWatchingNorthernLights(home)
        val model = details.model
        repeat(50) { if (model.playerViewState.value.playbackState != PlayerView.PlaybackState.PLAYING || model.playlist.value == null) settle(100) }

        assertEquals("Polar Night", model.videoContext.value?.item?.title)
        assertEquals(PlayerView.PlaybackState.PLAYING, model.playerViewState.value.playbackState)
        assertEquals("Pause", details.requireView().findViewById<TextView>(R.id.play_button).text.toString())
        assertEquals(1002L, model.playlist.value?.first()?.id)

        // the next episode is locked: its player waits with its play button, and play opens the gate, not the player's error
        model.skipNext()
        settle(2000)
        assertEquals(1002L, model.videoContext.value?.item?.id)
        assertNull(model.playerViewState.value.error)
        details.requireView().findViewById<View>(R.id.play_button).performClick()
        settle(1000)
        assertNull(model.playerViewState.value.error)
        assertTrue(home.supportFragmentManager.fragments.any { it is RoadblockGateFragment })

        // previous goes back to the episode watched before the skip
        assertTrue(model.skipPrevious(false))
        settle(2000)
        assertEquals(1001L, model.videoContext.value?.item?.id)
    }

    @Test
    fun `for a subscriber each episode that ends plays the next, not only the first, and its details come back with it`() {
        server.control("stub/entitle?user=5001&product=10")
        signInViewer()
        val details = startWatchingNorthernLights(launchHome())
        val model = details.model
        // watched with a comment's replies open: the next episodes close them, then bring back the details tab
        details.playbackControlGlue.pause()
        details.requireView().findViewById<View>(R.id.tab_comments).performClick()
        repeat(50) { if ("What a first episode!" !in texts(details.requireView())) settle(100) }
        tap(details.requireView(), "What a first episode!")
        details.playbackControlGlue.play()
        // the player plays in real time: two episodes of four seconds and their loads
        val deadline = System.currentTimeMillis() + 90_000
        while (model.videoContext.value?.item?.id != 1003L && System.currentTimeMillis() < deadline) settle(100)
        assertEquals(1003L, model.videoContext.value?.item?.id)
        settle(1000)
        assertTrue(texts(details.requireView()).contains("The sun returns and secrets come out."))
    }
}
