/*
 * Drives the analytics SDK under Robolectric: queued events sent in batches to a local HTTP
 * ingest, foreground tracking by the lifecycle monitor, and migration of stored payload keys. The
 * first test moves a LifecycleRegistry by hand, so ON_RESUME and ON_PAUSE happen exactly when the
 * test chooses. A JDK HttpServer records every request body and answers with whatever status the
 * test holds at that moment. The SDK's database is shared by every test in the JVM, so leftover
 * rows are removed before anything is counted.
 */
package com.valrebex.bigpicturesdk

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.sun.net.httpserver.HttpServer
import com.valrebex.bigpicturesdk.config.ApplicationVersion
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.config.UserInfoProvider
import com.valrebex.bigpicturesdk.db.BigPictureDatabase
import com.valrebex.bigpicturesdk.db.LocalPayloadConverter
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.utils.globalinfo.AdvertisingIdProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.VimeoGlobalAttributesProvider
import com.valrebex.bigpicturesdk.utils.platform.ApplicationLifecycleMonitor
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VimeoBigPictureTest {

    /**
     * The smallest EventConvertible: a name plus an optional payload, where null is allowed, as
     * the "stop" event shows.
     */
    private data class Tracked(override val name: String, override val payload: Map<String, Any?>?) : EventConvertible

    /**
     * Fixed user data fed into the global attributes; only the user id 7 and the "monthly"
     * subscription type carry real values.
     */
    private val user = object : UserInfoProvider {
        override fun getSubscriptionType() = "monthly"
        override fun isStaff() = false
        override fun getTeams() = null
        override fun getUserId() = 7L
        override fun getCreateGuestUserId() = null
        override fun isGuestForCreate() = false
        override fun isInFreeTrial() = false
        override fun getFlags() = null
    }

    /**
     * Polls up to 200 times with a 50 ms sleep, giving a condition about ten seconds before the
     * test fails with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun trackedEventsAreQueuedUntilTheIngestAcceptsThemAsOneBatch() {
        val bodies = CopyOnWriteArrayList<String>()
        // The handler reads status on every request, so changing it later switches the ingest from
        // refusing (503) to accepting (200) without restarting the server.
        var status = 503
        // Port 0 lets the system choose a free port; the real one is read back from server.address
        // when the base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ingest/events") { exchange ->
                bodies += exchange.requestBody.readBytes().decodeToString()
                // A response length of -1 tells HttpServer that no response body follows.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            start()
        }
        val context = RuntimeEnvironment.getApplication()
        // Events that earlier tests of this JVM left in the database would fill the batches.
        runBlocking(Dispatchers.IO) { BigPictureDatabase(context).clearAllTables() }
        val attributes = VimeoGlobalAttributesProvider(
            context, "42", ApplicationVersion("1.2.3"), "install-1", "vhx", "ott", user,
            advertisingIdProvider = object : AdvertisingIdProvider {
                override suspend fun getAdvertisingId() = "ad-1"
            }
        )
        // eventsAmountLimit = 2 makes the two events tracked below a full batch, which is what
        // sends them without waiting for a flush.
        val configuration = Configuration(
            ApplicationVersion("1.2.3"), "token", eventsAmountLimit = 2,
            fresnelBaseUrl = "http://127.0.0.1:${server.address.port}/ingest/", globalAttributesProvider = attributes
        )
        // createUnsafe gives a registry without the main-thread check, so lifecycle events can be
        // fired straight from the test thread.
        val lifecycle = LifecycleRegistry.createUnsafe(ProcessLifecycleOwner.get())
        VimeoBigPicture.init(context, configuration, lifecycle = lifecycle)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Waits until attributes such as the advertising id are resolved, since the batch checked
        // at the end must contain them.
        await { attributes.isAllDataReady() }
        val queued = { runBlocking(Dispatchers.IO) { BigPictureDatabase(context).eventDao().count() } }
        // The database is a singleton: drop what earlier tests of this JVM left queued.
        runBlocking(Dispatchers.IO) { BigPictureDatabase(context).eventDao().run { delete(getEvents(com.valrebex.bigpicturesdk.interactions.services.Services.FRESNEL.name, 1000)) } }

        // A full batch goes out at once; the ingest fails, so both events stay queued.
        VimeoBigPicture.getInstance().track(listOf(Tracked("play", mapOf("position" to 3)), Tracked("stop", null)))
        await { bodies.size == 1 }
        // Both rows are still in the database after the 503, which shows that a refused send does
        // not drop events.
        assertEquals(2, queued())

        // The next flush (the app pauses) sends them again, in one batch, then they leave the database.
        status = 200
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Waiting for both conditions makes sure the second request was answered and the rows were
        // deleted before the body is inspected.
        await { bodies.size == 2 && queued() == 0 }
        server.stop(0)
        // bodies[1] is the accepted retry; bodies[0] was the refused first attempt.
        val batch = bodies[1]
        val sessionId = VimeoBigPicture.getInstance().sessionInfoProvider.sessionId
        listOf("\"name\":\"play\"", "\"position\":3", "\"name\":\"stop\"", "\"session_id\":$sessionId", "\"device_type\":\"phone\"", "\"advertiser_id\":\"ad-1\"")
            .forEach { assertTrue("$it in $batch", batch.contains(it)) }
    }

    @Test
    fun theAppPausedAndResumedWithoutStoppingIsInTheForegroundAgain() {
        val context = RuntimeEnvironment.getApplication()
        // A separate DataStore file backs this monitor, so its state does not depend on the SDK
        // instance built in the other test.
        val dataStore = PreferenceDataStoreFactory.create { File(context.filesDir, "session_test.preferences_pb") }
        val monitor = ApplicationLifecycleMonitor(dataStore) {}
        val lifecycle = LifecycleRegistry.createUnsafe(ProcessLifecycleOwner.get()).apply { addObserver(monitor) }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // ON_PAUSE alone is enough to count as background; a stop is not needed.
        assertTrue(monitor.isAppInBackground)
        // A system dialog over the app (a permission request) pauses it without stopping it; closing it resumes the app.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertFalse(monitor.isAppInBackground)
    }

    @Test
    fun aStoredPayloadIsReadBackWithItsMigrationsApplied() {
        // The stored key "tsMs" is read back as "ts_ms", and the number comes back as the Double
        // 5.0.
        assertEquals(mapOf("ts_ms" to 5.0), LocalPayloadConverter.stringToPayload("{\"tsMs\":5}"))
    }
}
