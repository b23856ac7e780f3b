package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** Credentials sent to sign in or to create an account. */
data class UserAuthentication(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String? = null,
    @SerializedName("grant_type") val grantType: String? = null
) : JSONModel()
