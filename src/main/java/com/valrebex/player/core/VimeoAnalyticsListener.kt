package com.valrebex.player.core

/** Receives the analytics events of a [VimeoVideoPlayer] as key/value maps. */
interface VimeoAnalyticsListener {
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
