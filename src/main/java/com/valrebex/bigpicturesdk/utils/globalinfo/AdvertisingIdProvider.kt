package com.valrebex.bigpicturesdk.utils.globalinfo

/**
 * Provides the advertising (app set) id of the device.
 */
interface AdvertisingIdProvider {
    suspend fun getAdvertisingId(): String
}
