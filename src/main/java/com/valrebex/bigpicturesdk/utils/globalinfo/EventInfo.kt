package com.valrebex.bigpicturesdk.utils.globalinfo

import com.valrebex.bigpicturesdk.interactions.services.toPayload
import io.swagger.client.models.Event

/**
 * Represents how the app will be sending information about this event.
 */
data class EventInfo(
    val name: String,
    val tsMs: Long, // timestamp event happened
    val version: Int,
    val fields: Map<String, Any>,
)

fun EventInfo.toEvent(): Event = Event(name, tsMs, version, fields)

fun Event.toEventInfo(): EventInfo = EventInfo(
    name = name,
    tsMs = tsMs,
    version = version,
    fields = fields.toPayload() ?: emptyMap()
)
