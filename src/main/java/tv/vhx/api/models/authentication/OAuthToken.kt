package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/** The user's OAuth tokens. */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String?
)
