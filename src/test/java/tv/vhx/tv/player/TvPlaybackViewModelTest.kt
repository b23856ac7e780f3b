/*
 * Builds TvPlaybackViewModel from a bundle holding the video id. It checks that the model loads
 * that video, fills the up-next list and exposes an item context for the same id.
 */
package tv.vhx.tv.player

import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class TvPlaybackViewModelTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loadsTheVideoToPlayAndTheVideosUpNext() {
        val model = TvPlaybackViewModel(Bundle().apply { putLong(TvPlaybackFragment.VIDEO_ID_EXTRA, 1001) })
        // blockingFirst waits on the test thread for the first video emission.
        assertEquals(1001L, model.videoInfoObservable.blockingFirst().id)
        val deadline = System.currentTimeMillis() + 10_000
        // Up-next arrives later, so this drains the main looper for up to 10 seconds. If hasUpNext
        // stays false, the !! below throws when the LiveData is still empty.
        while (!model.hasUpNext && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals("The Frozen Harbour", model.upNextVideosLiveData.value!!.first().title)
        assertEquals(1001L, model.itemContext?.item?.id)
    }
}
