package tv.vhx.api.analytics

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.valrebex.bigpicturesdk.db.BigPictureDatabase
import com.valrebex.bigpicturesdk.interactions.services.Services
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.bigpicture.BigPictureEvent

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {

    private fun await(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun flush() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    private fun queued() = runBlocking(Dispatchers.IO) {
        BigPictureDatabase(VHXApplication.context).eventDao().getEvents(Services.FRESNEL.name, 100).map { it.name }
    }

    @Test
    fun screenAndVideoEventsStayQueuedWhileTheIngestIsDownThenGoOutInOneBatch() {
        // The app starts against an ingest that is down, with no event left by earlier tests of this JVM.
        runBlocking(Dispatchers.IO) { BigPictureDatabase(VHXApplication.context).clearAllTables() }
        val port = ServerSocket(0).use { it.localPort }
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:$port/"
        AnalyticsClient.initLibraries()
        await { VHXApplication.preferences.deviceId != null }

        AnalyticsClient.sendScreenEvent(Screen.BROWSE)
        AnalyticsClient.vimeoAnalyticsListener.onEventDeliverySuccess(
            mapOf("type" to "video", "name" to "firstplay", "videoId" to 7, "videoTitle" to "Intro", "collectionId" to 3, "collectionTitle" to "S1")
        )
        await { queued().containsAll(listOf("view", "video_played")) }

        // Once the flush has failed (an event tracked after it is queued), nothing has left the queue.
        flush()
        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
        await { "ott_vx.app_closed" in queued() }
        assertTrue(queued().containsAll(listOf("view", "video_played")))

        // The next flush, with the ingest up, sends them in one batch with the session and platform attributes.
        val server = StubOttServer(port).start()
        flush()
        await { queued().isEmpty() }
        val ingest = URL("${server.url}stub/ingest").readText()
        server.stop()
        // Earlier tests of this JVM may have queued events too: the two of this test go out in one batch.
        val batch = com.google.gson.JsonParser.parseString(ingest).asJsonArray.map { it.toString() }
            .first { it.contains("\"view\":\"browse\"") && it.contains("\"name\":\"video_played\"") }
        listOf("\"video_id\":7", "\"session_id\":\"${AnalyticsClient.getSessionId()}\"", "\"platform\":\"android\"")
            .forEach { assertTrue("$it in $batch", batch.contains(it)) }
    }
}
