/*
 * Signs in to a StubOttServer before each test and stores the resulting OAuth token in
 * preferences. It then checks that the free video 1001 yields its title and a stream URL under the
 * server's media path, while asking for the stream of video 1002 fails with HTTP 403.
 */
package com.valrebex.player.ott.api

import com.valrebex.player.ott.models.video.OttStreamProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.subscription.UserAuthentication

@RunWith(RobolectricTestRunner::class)
class OttClientTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun videoAndStreamOnlyWhenFreeOrEntitled() {
        assertEquals("Polar Night", OttClient.getInstance().getOttVideo(1001).blockingGet().title)
        assertTrue(OttStreamProvider(1001).stream.url.startsWith(server.url + "media/"))
        // Reading stream throws, so runCatching holds the HttpException and lets its code be
        // checked instead of failing the test.
        val refused = runCatching { OttStreamProvider(1002).stream }.exceptionOrNull()
        assertEquals(403, (refused as HttpException).code())
    }
}
