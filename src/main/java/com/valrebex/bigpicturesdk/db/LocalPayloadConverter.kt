/*
 * Room type converter that stores a String-keyed map as JSON text and parses it back. Moshi is
 * built with PayloadMigrationAdapter's factory ahead of its built-in adapters. Both converter
 * methods share the single map adapter created when the object is first initialised.
 */
package com.valrebex.bigpicturesdk.db

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.valrebex.bigpicturesdk.db.migration.PayloadMigrationAdapter

/**
 * Internal object that only converts payloads to and from JSON.
 */
internal object LocalPayloadConverter {

    private val moshi: Moshi? = Moshi.Builder()
        .add(PayloadMigrationAdapter.Factory())
        .build()
    /**
     * The map's generic type is spelled out at runtime because Map::class alone loses its key and
     * value types.
     */
    private val types = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    /**
     * serializeNulls keeps entries with null values as JSON null instead of dropping their keys.
     */
    private val adapter: JsonAdapter<Map<String, Any>>? =
        moshi?.adapter<Map<String, Any>>(types)?.serializeNulls()

    @TypeConverter
    @JvmStatic
    fun payloadToString(payload: Map<String, Any>?): String? =
        adapter?.toJson(payload)

    @TypeConverter
    @JvmStatic
    fun stringToPayload(json: String): Map<String, Any>? =
        adapter?.fromJson(json)
}
