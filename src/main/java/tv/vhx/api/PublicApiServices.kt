/*
 * Declares the Retrofit calls that go out without a bearer token: site configuration, device-code
 * and OAuth token exchange, customer lookup and creation, magic-link sign-in and token refresh.
 * RestClient creates this service from its plain OkHttp client, so no interceptor adds an
 * Authorization header and no authenticator retries after a 401. Each call returns an RxJava
 * Single or Completable, except refreshToken.
 */
package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.util.SiteConfiguration

/** The site's API calls made without a bearer token (site config and sign-in). */
interface PublicApiServices {
    @GET("v2/sites/{site}/config")
    fun getSiteConfig(@Path("site") siteId: String): Single<SiteConfiguration>

    @POST("oauth/codes")
    fun authenticateByCode(@Body clientCredentials: RequestBody): Single<CodeResponse>

    /**
     * Form-encoded exchange of a device code for a token; grantType has a default, so callers pass
     * only the code and the credentials.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun fetchOAuthToken(@Field("code") code: String, @Field("client_id") clientId: String, @Field("client_secret") clientSecret: String,
                        @Field("grant_type") grantType: String = "code"): Single<OAuthToken>

    @FormUrlEncoded
    @POST
    fun fetchSsoOAuthToken(@Url url: String, @Field("code") code: String, @Field("code_verifier") verifier: String?,
                           @Field("redirect_uri") redirectUri: String, @Field("client_id") clientId: String,
                           @Field("grant_type") grantType: String = "authorization_code"): Single<OAuthToken>

    @POST("customers/billing")
    fun findCustomerByBilling(@Body body: RequestBody): Single<CustomerWithOAuth>

    /**
     * Response<ResponseBody> keeps the status code and raw body, so a non-2xx status reaches the
     * caller as a value instead of an error.
     */
    @POST
    fun checkLinkActivation(@Url statusUrl: String, @Body body: RequestBody): Single<Response<ResponseBody>>

    @POST("v1/customers")
    fun createCustomer(@Body body: RequestBody): Completable

    @POST("oauth/token")
    fun authenticate(@Body body: RequestBody): Single<OAuthToken>

    @POST("oauth/magic_link")
    fun authenticateWithLink(@Body body: RequestBody): Single<AuthenticationResponse>

    /**
     * Returns a Call, not a Single, so RestClient's authenticator can execute it synchronously.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshToken(@Field("refresh_token") refreshToken: String, @Field("client_id") clientId: String,
                     @Field("client_secret") clientSecret: String, @Field("grant_type") grantType: String = "refresh_token"): Call<OAuthToken>
}
