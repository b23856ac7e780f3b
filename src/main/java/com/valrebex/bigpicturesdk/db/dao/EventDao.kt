/*
 * Room DAO for the events table that backs the send queue. Rows are inserted, counted across all
 * services, read per service in ascending id order up to a limit, and deleted once sent.
 */
package com.valrebex.bigpicturesdk.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.valrebex.bigpicturesdk.db.entity.EventEntry

/**
 * Queue of the tracked events waiting to be sent.
 */
@Dao
interface EventDao {
    @Insert
    fun insert(events: List<EventEntry>)

    @Query("SELECT COUNT(*) FROM events")
    fun count(): Int

    @Query("SELECT * FROM events WHERE service = :service ORDER BY id LIMIT :limit")
    fun getEvents(service: String, limit: Int): List<EventEntry>

    @Delete
    fun delete(events: List<EventEntry>)
}
