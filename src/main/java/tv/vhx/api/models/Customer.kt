package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** The signed-in customer. */
data class Customer(
    @SerializedName("id") val id: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("name") val userName: String?,
    @SerializedName("sso_id") val ssoId: String?
)
