/*
 * Runs sign-in and token handling against a StubOttServer. A correct password gives an
 * authenticated response with a refresh token, and the API accepts it for the me call. A wrong
 * password fails with 401 and a body that carries a message. An expired access token is refreshed
 * without the caller noticing, and a refused refresh posts to invalidRefreshTokenLiveData.
 */
package tv.vhx.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.HttpException
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.UserAuthentication

@RunWith(RobolectricTestRunner::class)
class RestClientTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    private fun signIn(password: String) =
        RestClient.authenticate(UserAuthentication("viewer@streaming.example", password, "password").toRequestBody()).blockingGet()

    @Test
    fun signInGivesATokenThatTheApiAcceptsAndAWrongPasswordFailsWithTheServersMessage() {
        val token = (signIn("demo-password") as AuthenticationResponse.Result.Authenticated).oAuthToken
        assertNotNull(token?.refreshToken)
        VHXApplication.preferences.privateOAuthToken = token
        assertEquals("5001", RestClient.apiServices.me().blockingGet().id)

        val error = runCatching { signIn("wrong") }.exceptionOrNull() as HttpException
        assertEquals(401, error.code())
        assertTrue(error.response()!!.errorBody()!!.string().contains("message"))
    }

    @Test
    fun expiredTokenIsRefreshedAndARefusedRefreshTokenFiresInvalidRefreshToken() {
        VHXApplication.preferences.privateOAuthToken = signIn("demo-password").toOAuthToken()
        // Tells the stub to expire user 5001's access token, so the next me call has to refresh
        // before it can return id 5001.
        server.control("stub/expire?user=5001")
        assertEquals("5001", RestClient.apiServices.me().blockingGet().id)

        val fired = mutableListOf<String>()
        RestClient.invalidRefreshTokenLiveData.observeForever { fired += it }
        // The stub knows neither token, so the refresh attempt made by this call is refused.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("expired", "refused")
        assertTrue(runCatching { RestClient.apiServices.me().blockingGet() }.exceptionOrNull() is HttpException)
        // LiveData delivers on the main looper, so it is idled before the fired list is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("invalid_token"), fired)
        // After the refusal, the stored token's refresh token is "invalid_token", the same value
        // posted to the LiveData.
        assertEquals("invalid_token", VHXApplication.preferences.privateOAuthToken?.refreshToken)
    }
}
