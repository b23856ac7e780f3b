/*
 * Room row in the events table holding an event's name, optional payload and service, usable as
 * EventConvertible.
 */
package com.valrebex.bigpicturesdk.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible

@Entity(tableName = "events")
data class EventEntry(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    override val name: String,
    override val payload: Map<String, Any?>?,
    val service: String
) : EventConvertible
