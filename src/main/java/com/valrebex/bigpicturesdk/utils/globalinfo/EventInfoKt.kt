@file:JvmName("EventInfoKt")

package com.valrebex.bigpicturesdk.utils.globalinfo

import com.valrebex.bigpicturesdk.interactions.services.toPayload
import io.swagger.client.models.Event

fun EventInfo.toEvent(): Event = Event(name, tsMs, version, fields)

fun Event.toEventInfo(): EventInfo = EventInfo(
    name = name,
    tsMs = tsMs,
    version = version,
    fields = fields.toPayload() ?: emptyMap()
)
