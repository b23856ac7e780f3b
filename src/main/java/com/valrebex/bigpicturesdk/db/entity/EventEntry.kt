package com.valrebex.bigpicturesdk.db.entity

import com.valrebex.bigpicturesdk.interactions.services.EventConvertible

data class EventEntry(
    var id: Int = 0,
    override val name: String,
    override val payload: Map<String, Any?>?,
    val service: String
) : EventConvertible
