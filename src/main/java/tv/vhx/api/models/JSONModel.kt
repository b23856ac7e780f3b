package tv.vhx.api.models

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A model sent as a JSON request body. */
abstract class JSONModel {
    fun toRequestBody(): RequestBody = Gson().toJson(this).toRequestBody("application/json".toMediaType())
}
