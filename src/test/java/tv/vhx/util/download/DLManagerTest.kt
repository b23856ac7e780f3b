/*
 * Runs the offline download path end to end against the stub server under Robolectric. It covers a
 * failed download of video 1002, refusal of a paid video, and a prepare failure reported by toast.
 * It then completes a download of 1001 with its subtitle and cancels it. Robolectric records
 * startService calls without delivering them, so runUntil drives the main looper and feeds each
 * recorded intent to a lazily built OfflineVideoDownloadService. setUp marks the active network as
 * validated.
 */
package tv.vhx.util.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.LayoutInflater
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.io.File
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.controllers.DownloadController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.lists.offline.OfflineListViewModel
import tv.vhx.lists.offline.OfflineVideoViewHolder

@RunWith(RobolectricTestRunner::class)
class DLManagerTest {
    private val server = StubOttServer()
    private val app = RuntimeEnvironment.getApplication()
    private val service by lazy { Robolectric.buildService(OfflineVideoDownloadService::class.java).create() }
    /**
     * Incremented for each delivered intent, so every startCommand gets a distinct start id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Code reading the active network's capabilities then sees a validated connection.
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper and hands the service the intents the app sent it, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // Up to 400 rounds with a 50 ms sleep (about 20 seconds), then AssertionError.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            // Drains every service intent recorded since the last round.
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, ++startId) }
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun `a free video downloads with its subtitle and is removed, a paid one is refused`() {
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        // Toasts are allowed so that failure messages can be read back through ShadowToast.
        DLManager.setToastAllowed(true)
        // Downloading 1002 must end in the failure toast with no download record and an empty
        // offline store.
        DLManager.download(1002)
        runUntil { ShadowToast.getTextOfLatestToast() == "The download failed." }
        assertNull(DLManager.getVideoDownload(1002))
        assertTrue(offlineContentApi.getAllVideos().blockingGet().isEmpty())
        val paid = BrandInteractor.siteApiClient.video(1002).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()
        // blockingGet returns DownloadAccessDeniedException as the emitted value rather than
        // throwing, which is what is checked here.
        assertTrue(DownloadController().download(paid, null).blockingGet() is DownloadController.DownloadAccessDeniedException)

        // A prepared download whose video the site no longer serves fails with the message, off the main thread.
        val toasts = ShadowToast.shownToastCount()
        // Prepares a helper for a media URL the stub does not serve, with DLManager's callback for
        // id 4040.
        DownloadHelper.forMediaItem(app, MediaItem.fromUri("${server.url}media/gone.mp4"), DefaultRenderersFactory(app), DefaultHttpDataSource.Factory())
            .prepare(DLManager.DownloadHelperCallback(4040, null))
        runUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast())

        val model = OfflineListViewModel(DLManager.downloadManager)
        // An empty collector keeps offlineListState subscribed, so its value updates while the
        // test polls it.
        model.viewModelScope.launch { model.offlineListState.collect {} }
        DLManager.download(1001)
        runUntil { model.offlineListState.value.videos.singleOrNull()?.state == Download.STATE_COMPLETED }
        val offline = model.offlineListState.value.videos.single()
        val holder = OfflineVideoViewHolder(OfflineVideoCellBinding.inflate(LayoutInflater.from(app)))
        holder.bind(offline)
        assertEquals("Polar Night", holder.binding.offlineVideoTitle.text.toString())
        assertEquals(26201L, offline.bytesDownloaded)
        // The subtitle's local path is set separately from the video's completed state, so it gets
        // its own wait.
        runUntil { offlineContentApi.getApiTextTracks(1001).blockingGet().singleOrNull()?.localUrl != null }
        val subtitle = File(offlineContentApi.getApiTextTracks(1001).blockingGet().single().localUrl!!)
        // A local WebVTT file begins with the "WEBVTT" header.
        assertTrue(subtitle.readText().startsWith("WEBVTT"))

        model.cancelDownload(offline)
        // Cancelling must clear both the list entry and DLManager's record, and the subtitle file
        // must be deleted as well.
        runUntil { model.offlineListState.value.videos.isEmpty() && DLManager.getVideoDownload(1001) == null }
        assertTrue(!subtitle.exists())
    }
}
