package tv.vhx.ui.access

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.SocketException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await

import okhttp3.RequestBody
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

import retrofit2.HttpException

import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.MagicLinkRequest
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.isHttpNotFound
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode

/**
 * Contains account-related methods.
 *
 * Credentials of a newly created user are kept so that an OAuth token can be fetched
 * for them later, since account creation doesn't return one.
 */
class AuthViewModel : ViewModel() {

    private var createdUserAuth: UserAuthentication? = null
    private var createdUserSettings: NewUserSettings? = null

    val ssoDataLiveData = MutableLiveData<SsoData>()

    // region Create User

    fun createAccount(newUserAuth: UserAuthentication, newUserSettings: NewUserSettings): Completable {
        return RestClient.createCustomer(newUserAuth.toRequestBody())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                AnalyticsClient.hasCreatedAccount = true
                createdUserAuth = newUserAuth
                createdUserSettings = newUserSettings
            }
            .doOnError {
                debugLog(getStackTag(), "[ERROR] Create Account: $it")
            }
    }

    private fun setUserSettings(newUserSettings: NewUserSettings): Completable {
        return RestClient.apiServices.updateUserSettings(newUserSettings.toRequestBody())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    // region Login Authentication

    /**
     * Signs the user in with the given [email] and [password]
     */
    fun authenticate(email: String, password: String): Single<AuthenticationResponse.Result> {
        val credentials = UserAuthentication(email, password, "password")

        return RestClient.authenticate(credentials.toRequestBody())
            .flatMap {
                if (it is AuthenticationResponse.Result.Authenticated) {
                    it.oAuthToken?.let { token ->
                        setOauthToken(token)
                    }
                }

                // Apply the settings chosen for the freshly created account
                if (email == createdUserAuth?.email) {
                    createdUserSettings?.let { userSettings ->
                        setUserSettings(userSettings)
                            .onErrorComplete()
                            .blockingAwait()
                    }
                    createdUserSettings = null
                }

                Single.just(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { Single.error(it) }
    }

    /**
     * Signs the user in with the given [password] and the current email.
     */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> {
        val email = VHXApplication.preferences.subscriptionEmail
            ?: return Single.error(NullPointerException("email is null"))
        return authenticate(email, password)
    }

    // endregion

    // region Passwordless Authentication

    /**
     * Requests a magic link for the current subscription email.
     */
    fun requestMagicLink(): Single<AuthenticationResponse.Result> {
        val email = VHXApplication.preferences.subscriptionEmail
            ?: return Single.error(NullPointerException("email is null"))
        return RestClient.authenticateWithLink(MagicLinkRequest(email).toRequestBody())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { error ->
                if (error is HttpException) {
                    val methodNotAllowedError = if (error.code() == 405) error else null
                    // An HTTP 405 response still carries the magic link data in its body.
                    val result = methodNotAllowedError
                        ?.extractAuthenticationResponse()
                        ?.result as? AuthenticationResponse.Result.MagicLink
                    if (result != null) {
                        VHXApplication.preferences.statusUrl = result.statusUrl
                        return@onErrorResumeNext Single.just(result)
                    }
                }
                Single.error(error)
            }
    }

    /**
     * Waits for a magic link activation from the user's email.
     */
    fun waitLinkActivation(statusUrl: String, delay: Long): Single<OAuthToken> {
        val email = VHXApplication.preferences.subscriptionEmail
            ?: return Single.error(NullPointerException("email is null"))
        return waitLinkActivation(statusUrl, UserAuthentication(email).toRequestBody(), delay)
            .doOnSuccess { VHXApplication.preferences.privateOAuthToken = it }
    }

    // endregion

    // region Authentication from web

    /**
     * Finds customer using the given [receiptData].
     *
     * @param receiptData the purchase receipt.
     */
    fun findCustomer(receiptData: ReceiptData): Single<CustomerWithOAuth> {
        val requestBody = ReceiptAssociationBody(Branded.productId, receiptData, null, null).toRequestBody()

        return RestClient.publicApiServices.findCustomerByBilling(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                it.oAuthToken?.let { token ->
                    val tokenToSave = if (VHXApplication.preferences.isLoggedIn) null else token
                    tokenToSave?.let { setOauthToken(it) }
                }
            }
            .onErrorResumeNext { Single.error(it) }
    }

    /**
     * Adds the OAuth token from customer response to the device preferences.
     */
    fun signCustomerIn(customer: CustomerWithOAuth): Unit? {
        val oAuthToken = customer.oAuthToken
        return oAuthToken?.let {
            if (VHXApplication.preferences.isLoggedIn) {
                VHXApplication.signOut()
            }
            setOauthToken(oAuthToken)
        }
    }

    // endregion

    /**
     * Fetches OAuth token using one of the following methods:
     * 1. Returned from stored private token (if user is in logged-in state).
     * 2. Exchanged for the SSO code
     * 3. Performing a request with newly created user credentials
     */
    fun fetchOauthToken(): Single<OAuthToken> {
        // Consider the user logged-in
        // if their OAuth token is already acquired
        VHXApplication.preferences.privateOAuthToken?.let {
            return Single.just(it)
        }

        // Grab token from the SSO url
        val tokenForSsoCode = ssoDataLiveData.value?.fetchOauthTokenForSsoCode()
        if (tokenForSsoCode != null) {
            return tokenForSsoCode
        }

        // Fetch token with created user credentials
        val tokenForCreatedUser = createdUserAuth?.fetchOauthTokenForCreatedUser()
        if (tokenForCreatedUser != null) {
            return tokenForCreatedUser
        }

        // Tokens are missing
        return Single.error(MissingOauthTokenException())
    }

    private fun SsoData.fetchOauthTokenForSsoCode(): Single<OAuthToken>? {
        val authCode = authCode ?: return null

        return RestClient.publicApiServices
            .fetchSsoOAuthToken(
                url = SsoManager.getTokenUrl(),
                code = authCode,
                verifier = codeVerifier,
                redirectUri = SsoManager.getRedirectUrl(),
                clientId = Branded.oauthClientId,
            )
            .doOnSuccess { setOauthToken(it) }
            .onErrorResumeNext { error -> Single.error(error) }
            .doOnError {
                debugLog(getStackTag(), "fetchOauthTokenForSsoCode doOnError $it")
            }
    }

    private fun UserAuthentication.fetchOauthTokenForCreatedUser(): Single<OAuthToken>? {
        val password = password ?: return null

        return authenticate(email, password)
            .map { it.toOAuthToken() }
            .doOnSuccess { setOauthToken(it) }
    }

    private fun setOauthToken(oAuthToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = oAuthToken
    }

    /**
     * Polls [statusUrl] until the magic link is activated and returns the resulting OAuth token.
     *
     * @param statusUrl the link to check the email activation at.
     * @param requestBody describes user authentication details.
     * @param delay time to wait before the next link activation attempt.
     */
    private fun waitLinkActivation(statusUrl: String, requestBody: RequestBody, delay: Long): Single<OAuthToken> {
        return Single.timer(delay, TimeUnit.MILLISECONDS)
            .flatMap {
                RestClient.publicApiServices.checkLinkActivation(statusUrl, requestBody)
            }
            .flatMap { response ->
                // The API doesn't send back an error while
                // the status url isn't activated yet.
                val body = response.body()
                if (body == null || response.code() == 202) {
                    // The user hasn't activated the email yet.
                    waitLinkActivation(statusUrl, requestBody, delay = AUTH_CODE_CHECK_INTERVAL)
                } else {
                    // Parse OAuth token
                    Single.just(Gson().fromJson(body.charStream(), OAuthToken::class.java))
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun HttpException.extractAuthenticationResponse(): AuthenticationResponse? {
        response()?.errorBody()?.charStream()?.let { reader ->
            return Gson().fromJson(reader, AuthenticationResponse::class.java)
        }
        return null
    }

    suspend fun authenticateWithCode(onNewCode: (String) -> Unit) {
        fun isCanceledStream(e: Exception) = (e as? StreamResetException)?.errorCode == ErrorCode.CANCEL

        val codeResponse = VimeoOTTApiClient.publicApi.getAuthenticationCode().await()
        onNewCode(codeResponse.code)

        val start = System.currentTimeMillis()
        val timeoutTimeMs = start + TimeUnit.SECONDS.toMillis(codeResponse.expiresIn)

        while (true) {
            delay(AUTH_CODE_CHECK_INTERVAL)
            try {
                val token = VimeoOTTApiClient.publicApi.fetchOAuthToken(codeResponse.code).await()
                setOauthToken(token)
                val timeToAuth = System.currentTimeMillis() - start
                AnalyticsClient.sendEvent(BigPictureEvent.AppActivated(timeToAuth))
                return
            } catch (e: Exception) {
                // 404s, socket errors and cancelled streams are expected while the code
                // isn't activated yet; we keep trying until the code expires and then start over.
                if (!e.isHttpNotFound() && e !is SocketException && !isCanceledStream(e)) {
                    throw e
                }
                if (System.currentTimeMillis() >= timeoutTimeMs) {
                    return authenticateWithCode(onNewCode)
                }
            }
        }
    }

    class MissingOauthTokenException : ExceptionWithCode(6, IMPOSSIBLE_TO_FETCH_TOKEN)
    class OauthTokenFetchFailedException(
        code: Int,
        message: String,
        cause: Exception? = null
    ) : ExceptionWithCode(code, message, cause)

    companion object {
        const val AUTH_CODE_CHECK_INTERVAL = 5000L

        const val MAGIC_LINK_CHECK_INTERVAL = 5000L
        const val IMPOSSIBLE_TO_FETCH_TOKEN = "User should have either oauth token or email/password at this point"
    }
}
