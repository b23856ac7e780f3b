// Stand-in for M-Lab's ndt7 Android client (no registry serves it): a download speed test that really fetches
// bytes over HTTP from `serverUrl` (a setting: the start and tests point it at the stub server's
// `speedtest/download`) for `durationMillis`, then reports what it measured. Only the members the app calls.
package net.measurementlab.ndt7.android

import net.measurementlab.ndt7.android.models.ClientResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

open class NDTTest(private val httpClient: OkHttpClient?) {

    enum class TestType { DOWNLOAD }

    fun startTest(testType: TestType) {
        thread(name = "ndt7-download") {
            val client = httpClient ?: OkHttpClient()
            val started = System.nanoTime()
            var bytes = 0L
            val result = runCatching {
                val url = requireNotNull(serverUrl) { "No ndt7 server set" }
                do {
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        check(response.isSuccessful) { "ndt7 server answered ${response.code}" }
                        bytes += response.body!!.bytes().size
                    }
                } while ((System.nanoTime() - started) / 1_000_000 < durationMillis)
                ClientResponse(elapsedMicros = (System.nanoTime() - started) / 1000, numBytes = bytes)
            }
            onFinished(result.getOrNull(), result.exceptionOrNull(), testType)
        }
    }

    open fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) = Unit

    companion object {
        @JvmStatic var serverUrl: String? = null
        @JvmStatic var durationMillis = 10_000L
    }
}
