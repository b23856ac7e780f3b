package com.valrebex.bigpicturesdk.config

/**
 * Details of the current session, kept by the SDK.
 */
interface SessionInfoProvider {
    val sessionId: Int
    val isAppInBackground: Boolean
    val sessionOpenUnixTime: Long?
    val isFirstSessionStarted: Boolean
}
