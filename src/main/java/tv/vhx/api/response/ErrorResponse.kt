package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/** Body of an API error, e.g. the device limit of a concurrent-viewing refusal. */
data class ErrorResponse(@SerializedName("details") val details: Details?, @SerializedName("code") val code: Int? = null) {
    data class Details(@SerializedName("limit") val limit: Int?)
}
