package com.valrebex.bigpicturesdk.utils.platform

import com.valrebex.bigpicturesdk.utils.exception.NoConnectivityException
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Represents an Interceptor for OkHttpClient. If there is no Internet connection, a
 * [NoConnectivityException] is thrown instead of proceeding with the request.
 *
 * @param [networkHandler] the [NetworkHandler] used to check the connectivity
 */
internal class ConnectivityInterceptor(private val networkHandler: NetworkHandler) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response = when (networkHandler.isConnected) {
        true -> chain.proceed(chain.request())
        else -> throw NoConnectivityException()
    }
}
