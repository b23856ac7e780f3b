// Stand-in for the Zendesk Support SDK's request provider (no registry serves it): posts the request, with the
// identity as requester, to `zendesk/requests` under the URL given to `Zendesk.init`, answering on the main thread.
package zendesk.support

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import zendesk.core.Zendesk
import kotlin.concurrent.thread

class RequestProvider {
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>) {
        val gson = Gson()
        val body = JsonObject().apply { add("request", gson.toJsonTree(request).asJsonObject.apply { add("requester", gson.toJsonTree(Zendesk.identity)) }) }
        val url = "${Zendesk.url?.trimEnd('/')}/zendesk/requests"
        thread {
            val result = runCatching {
                OkHttpClient().newCall(okhttp3.Request.Builder().url(url).post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()).execute().use { response ->
                    if (!response.isSuccessful) error("${response.code} ${response.message}")
                    gson.fromJson(response.body!!.string(), JsonObject::class.java).getAsJsonObject("request").let { gson.fromJson(it, Request::class.java) }
                }
            }
            Handler(Looper.getMainLooper()).post {
                result.fold({ callback.onSuccess(it) }, { callback.onError(ErrorResponse(it.message ?: "")) })
            }
        }
    }
}
