package com.valrebex.bigpicturesdk.utils.globalinfo

/**
 * Represents how the app will be sending information about this event.
 */
data class EventInfo(
    val name: String,
    val tsMs: Long, // timestamp event happened
    val version: Int,
    val fields: Map<String, Any>,
)
