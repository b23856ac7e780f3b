package com.valrebex.bigpicturesdk.utils.platform

import android.content.Context
import com.valrebex.bigpicturesdk.utils.extension.isConnectedToNetwork

/**
 * Tells whether the device has a network connection.
 */
internal class NetworkHandler(private val context: Context) {
    val isConnected: Boolean
        get() = context.isConnectedToNetwork
}
