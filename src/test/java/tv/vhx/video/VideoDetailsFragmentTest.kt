package tv.vhx.video

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.video.player.PlayerView

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {
    private val server = StubOttServer().start()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun `PH-3 a free episode's details load from its series, it plays and offers the next episode`() {
        val home = launchHome()
        settle(3000)
        tap(home.window.decorView, "Northern Lights")
        settle(3000)
        tap(home.supportFragmentManager.fragments.filterIsInstance<CollectionDetailsFragment>().single().requireView(), "Start Watching")
        settle(500)
        val model = home.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single().model
        repeat(50) { if (model.playerViewState.value.playbackState != PlayerView.PlaybackState.PLAYING || model.playlist.value == null) settle(100) }

        assertEquals("Polar Night", model.videoContext.value?.item?.title)
        assertEquals(PlayerView.PlaybackState.PLAYING, model.playerViewState.value.playbackState)
        assertEquals(1002L, model.playlist.value?.first()?.id)
    }
}
