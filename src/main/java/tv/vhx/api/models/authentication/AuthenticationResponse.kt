package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/** Answer of a sign-in: `{"token": {...}}` when signed in, `{"status_url": "..."}` when a magic link was sent. */
data class AuthenticationResponse(
    @SerializedName("token") val oAuthToken: OAuthToken? = null,
    @SerializedName("status_url") val statusUrl: String? = null
) {
    val result: Result
        get() = statusUrl?.let { Result.MagicLink(it) } ?: Result.Authenticated(oAuthToken)

    sealed class Result {
        data class Authenticated(val oAuthToken: OAuthToken?) : Result()
        data class MagicLink(val statusUrl: String) : Result()

        fun toOAuthToken(): OAuthToken = (this as? Authenticated)?.oAuthToken ?: throw IllegalStateException("No OAuth token in $this")
    }
}
