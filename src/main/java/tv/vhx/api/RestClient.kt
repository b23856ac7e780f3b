/*
 * Builds two Retrofit instances per base URL and caches them: a public one on a plain
 * OkHttpClient, and an authorized one whose interceptor adds the stored access token and whose
 * authenticator refreshes it. The cache is rebuilt when the base URL in preferences changes,
 * because current compares it on each read. When OkHttp hands a refused request to refresh,
 * refresh does one of three things. It retries with a token that another call already stored, it
 * exchanges the refresh token through the public client, or it gives up.
 */
package tv.vhx.api

import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.item.apiGson
import tv.vhx.util.Branded

/** The site's API on [tv.vhx.VHXPreferences.baseUrl]: the user's bearer token on each call, refreshed when refused. */
object RestClient {
    /**
     * Stored in place of a refused refresh token, so refresh never tries it again; it is also the
     * value posted to invalidRefreshTokenLiveData.
     */
    private const val INVALID_TOKEN = "invalid_token"

    /** Fires when the server refuses the refresh token: the user must sign in again. */
    val invalidRefreshTokenLiveData = MutableLiveData<String>()

    /**
     * A new JSON RequestBody is built on each read, holding the branded client id and secret.
     */
    val clientCredentials: RequestBody
        get() = apiGson().toJson(mapOf("client_id" to Branded.oauthClientId, "client_secret" to Branded.oauthClientSecret))
            .toRequestBody("application/json".toMediaType())

    private class Clients(val baseUrl: String) {
        private fun retrofit(client: OkHttpClient) = Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create(apiGson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        // Has no interceptor or authenticator, so refresh can call the token endpoint through it
        // without recursing into itself.
        val public = retrofit(OkHttpClient())
        val authorized = retrofit(OkHttpClient.Builder().addInterceptor(::authorize).authenticator(::refresh).build())
    }

    private var clients: Clients? = null

    /**
     * Synchronized so that two threads seeing a new base URL don't each build a pair. For example,
     * after baseUrl changes from A to B, the first read builds Clients(B) and later reads reuse
     * it.
     */
    private val current: Clients
        @Synchronized get() = VHXApplication.preferences.baseUrl.let { url ->
            clients?.takeIf { it.baseUrl == url } ?: Clients(url).also { clients = it }
        }

    /** Retrofit with the user's token, for the services of the player SDK. */
    val retrofit: Retrofit
        get() = current.authorized

    /**
     * create runs on every read, so each access makes a new service proxy over the cached
     * Retrofit.
     */
    val apiServices: ApiServices
        get() = retrofit.create(ApiServices::class.java)

    val apiServicesV2: ApiServicesV2
        get() = retrofit.create(ApiServicesV2::class.java)

    val publicApiServices: PublicApiServices
        get() = current.public.create(PublicApiServices::class.java)

    fun createCustomer(body: RequestBody): Completable = publicApiServices.createCustomer(body)

    fun authenticate(body: RequestBody): Single<AuthenticationResponse.Result> =
        publicApiServices.authenticate(body).map { AuthenticationResponse.Result.Authenticated(it) }

    fun authenticateWithLink(body: RequestBody): Single<AuthenticationResponse.Result> =
        publicApiServices.authenticateWithLink(body).map { it.result }

    private fun authorize(chain: Interceptor.Chain): Response {
        // With no stored token the request goes out unchanged.
        val token = VHXApplication.preferences.privateOAuthToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().withBearer(token.accessToken))
    }

    /**
     * Synchronized so that concurrent 401s refresh only once: the second caller finds the stored
     * token already changed and takes the retry path.
     */
    @Synchronized
    private fun refresh(route: Route?, response: Response): Request? {
        val token = VHXApplication.preferences.privateOAuthToken ?: return null
        // The failed request carried a different token from the stored one, so another call has
        // already refreshed; retry with the stored token instead of refreshing again.
        if (response.request.header("Authorization") != "Bearer ${token.accessToken}") return response.request.withBearer(token.accessToken)
        // Gives up when there is no refresh token, when it is marked invalid, or when this
        // response is itself a retry (priorResponse set), so a refused new token cannot loop.
        val refreshToken = token.refreshToken?.takeIf { it != INVALID_TOKEN && response.priorResponse == null } ?: return null
        val refreshed = publicApiServices.refreshToken(refreshToken, Branded.oauthClientId, Branded.oauthClientSecret).execute()
        // A 400 or 401 means the refresh token itself was refused, so the user is sent back to
        // sign in. Retrofit's body() is then null, so the method returns null below; other
        // failures return null without marking anything.
        if (refreshed.code() in 400..401) {
            VHXApplication.preferences.privateOAuthToken = token.copy(refreshToken = INVALID_TOKEN)
            invalidRefreshTokenLiveData.postValue(INVALID_TOKEN)
        }
        // The new token is stored before the retry, so later requests through authorize use it.
        val newToken = refreshed.body() ?: return null
        VHXApplication.preferences.privateOAuthToken = newToken
        return response.request.withBearer(newToken.accessToken)
    }

    /**
     * header() replaces any existing Authorization value instead of adding a second one.
     */
    private fun Request.withBearer(accessToken: String) = newBuilder().header("Authorization", "Bearer $accessToken").build()
}
