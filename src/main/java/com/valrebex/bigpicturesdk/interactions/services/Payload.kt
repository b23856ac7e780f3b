package com.valrebex.bigpicturesdk.interactions.services

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/**
 * A map, or a JSON model turned into its map; null for anything else.
 */
@Suppress("UNCHECKED_CAST")
fun Any?.toPayload(): Map<String, Any>? =
    (if (this is Map<*, *>) this else moshi.adapter(Any::class.java).toJsonValue(this)) as? Map<String, Any>
