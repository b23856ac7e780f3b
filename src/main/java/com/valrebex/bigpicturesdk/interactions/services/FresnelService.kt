/*
 * Sends one batch of events as a single JSON POST and reports the outcome as an Either. A 2xx
 * response gives Right, any other response gives Left with its status code, and any IOException
 * gives Left NetworkConnection. The body combines the global attributes with each event's name and
 * payload. URL, auth header and user agent come from the configuration, with fallbacks.
 */
package com.valrebex.bigpicturesdk.interactions.services

import android.content.Context
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.toEvent
import com.valrebex.bigpicturesdk.utils.platform.ConnectivityInterceptor
import com.valrebex.bigpicturesdk.utils.platform.NetworkHandler
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts batches of events, with the global attributes, to the Fresnel ingest at the configured base URL.
 */
class FresnelService(
    context: Context,
    private val configuration: Configuration,
    private val platformInfoProvider: PlatformInfoProvider
) : Service {

    override val type = Services.FRESNEL

    private val client = OkHttpClient.Builder()
        .addInterceptor(ConnectivityInterceptor(NetworkHandler(context)))
        .build()

    override fun send(events: List<EventConvertible>): Either<Failure, Unit> {
        val batch = mapOf(
            "global" to configuration.globalAttributesProvider.createGlobalData().toEvent(),
            "events" to events.map { mapOf("name" to it.name, "payload" to it.payload) }
        )
        val request = Request.Builder()
            .url("${(configuration.fresnelBaseUrl ?: DEFAULT_BASE_URL).trimEnd('/')}/events")
            .header("Authorization", "Bearer ${configuration.authorizationToken}")
            .header("User-Agent", configuration.userAgent
                ?: "BigPicture (Android ${platformInfoProvider.apiLevel}; ${platformInfoProvider.deviceModel})")
            .post(moshi.adapter(Any::class.java).toJson(batch).toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // execute() blocks the calling thread, and use closes the response on both branches.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) Either.Right(Unit) else Either.Left(Failure.ServerError(response.code))
            }
        } catch (e: IOException) {
            // Only IOException is caught; any other exception reaches the caller.
            Either.Left(Failure.NetworkConnection)
        }
    }

    private companion object {
        const val DEFAULT_BASE_URL = "https://fresnel.streaming.example"
    }
}
