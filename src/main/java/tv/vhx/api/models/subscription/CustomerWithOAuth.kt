package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.authentication.OAuthToken

/** A customer found from a purchase receipt, with a token to sign in as them. */
data class CustomerWithOAuth(@SerializedName("token") val oAuthToken: OAuthToken?)
