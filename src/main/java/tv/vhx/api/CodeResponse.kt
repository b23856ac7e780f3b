package tv.vhx.api

import com.google.gson.annotations.SerializedName

/** A device sign-in code and its lifetime in seconds. */
data class CodeResponse(
    @SerializedName("code") val code: String,
    @SerializedName("expires_in") val expiresIn: Long
)
