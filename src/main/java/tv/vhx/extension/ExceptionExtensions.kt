/*
 * Reads HTTP status codes and API error bodies from Retrofit and ExoPlayer exceptions, searching
 * through the causes that wrap them.
 */
package tv.vhx.extension

import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.gson.Gson
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse
import java.net.HttpURLConnection

/**
 * A cause equal to itself ends the search. For example, an IOException wrapping HttpException 403
 * gives 403, and a chain with no HTTP error gives null.
 */
private fun Throwable?.httpCode(): Int? = when (this) {
    is HttpException -> code()
    is HttpDataSource.InvalidResponseCodeException -> responseCode
    null -> null
    else -> cause?.takeIf { it !== this }.httpCode()
}

val Throwable?.isForbiddenException: Boolean
    get() = httpCode() == HttpURLConnection.HTTP_FORBIDDEN

fun Throwable.isHttpNotFound(): Boolean = httpCode() == HttpURLConnection.HTTP_NOT_FOUND

/** The API's error body of the first HTTP error in the cause chain. */
fun Throwable?.errorResponse(): ErrorResponse? = when (this) {
    is HttpException -> runCatching { Gson().fromJson(response()?.errorBody()?.string(), ErrorResponse::class.java) }.getOrNull()
    null -> null
    else -> cause?.takeIf { it !== this }.errorResponse()
}
