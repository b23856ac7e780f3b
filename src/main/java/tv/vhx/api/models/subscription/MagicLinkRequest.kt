package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel
import tv.vhx.util.Branded

/**
 * Request object for magic link authentication.
 *
 * @property email The user's email address for magic link delivery
 * @property clientId OAuth client ID (defaults to branded OAuth client ID)
 * @property clientSecret OAuth client secret (defaults to branded OAuth client secret)
 */
data class MagicLinkRequest(
        @SerializedName("email")
        val email: String,

        @SerializedName("client_id")
        val clientId: String = Branded.oauthClientId,

        @SerializedName("client_secret")
        val clientSecret: String = Branded.oauthClientSecret
) : JSONModel()
