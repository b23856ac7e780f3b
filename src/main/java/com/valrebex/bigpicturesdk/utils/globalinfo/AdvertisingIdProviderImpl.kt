/*
 * Supplies an identifier from the Play services App Set API and suspends the caller until the
 * asynchronous task completes. The first successful id is cached in memory for later calls on the
 * same instance. An unsuccessful task or a thrown exception resolves to DEFAULT_AD_ID, which also
 * stands for "not cached", so the next call fetches again.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import android.content.Context
import android.util.Log

import com.google.android.gms.appset.AppSet

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class AdvertisingIdProviderImpl(
    private val applicationContext: Context
) : AdvertisingIdProvider {

    private var advertisingId: String = DEFAULT_AD_ID

    override suspend fun getAdvertisingId(): String {
        return suspendCoroutine { cont ->
            when {
                // A cached id is returned without calling Play services.
                advertisingId != DEFAULT_AD_ID -> {
                    cont.resume(advertisingId)
                }
                else -> {
                    try {
                        // Each branch of the listener resumes the continuation once. The catch
                        // only covers exceptions thrown while starting the request, not failures
                        // reported by the task.
                        AppSet.getClient(applicationContext).appSetIdInfo.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                advertisingId = task.result.id
                                cont.resume(advertisingId)
                            } else cont.resume(DEFAULT_AD_ID)
                        }
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Unexpected exception caught while fetching advertising id: $e")
                        cont.resume(DEFAULT_AD_ID)
                    }
                }
            }
        }
    }

    internal companion object {
        /**
         * Used as default or placeholder for AD_ID when it failed to get set.
         */
        const val DEFAULT_AD_ID = "not available"

        const val LOG_TAG = "AdvertisingIdProvider"
    }
}
