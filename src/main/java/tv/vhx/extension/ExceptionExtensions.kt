package tv.vhx.extension

import com.google.android.exoplayer2.upstream.HttpDataSource
import retrofit2.HttpException
import java.net.HttpURLConnection

private fun Throwable?.httpCode(): Int? = when (this) {
    is HttpException -> code()
    is HttpDataSource.InvalidResponseCodeException -> responseCode
    null -> null
    else -> cause?.takeIf { it !== this }.httpCode()
}

val Throwable?.isForbiddenException: Boolean
    get() = httpCode() == HttpURLConnection.HTTP_FORBIDDEN

fun Throwable.isHttpNotFound(): Boolean = httpCode() == HttpURLConnection.HTTP_NOT_FOUND
