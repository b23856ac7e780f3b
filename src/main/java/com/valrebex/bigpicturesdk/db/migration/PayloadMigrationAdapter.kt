/*
 * Moshi adapter for Map<String, Any?> payloads: decoding goes through the next adapter in the
 * chain, then passes the resulting map through each configured migration; encoding delegates
 * unchanged.
 */
package com.valrebex.bigpicturesdk.db.migration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

class PayloadMigrationAdapter private constructor(
	private val delegate: JsonAdapter<Map<String, Any?>>,
	private val migrations: Array<Migration>
) : JsonAdapter<Map<String, Any?>>() {

	class Factory(private val migrations: Array<Migration> = Migration.values()) : JsonAdapter.Factory {

		private val type: Type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)

		override fun create(
			current: Type,
			annotations: MutableSet<out Annotation>,
			moshi: Moshi
		): JsonAdapter<*>? {
			// Any other type returns null so Moshi keeps looking through its other factories.
			if (!Types.equals(this.type, current)) {
				return null
			}

			// nextAdapter skips this factory, so the delegate is the adapter Moshi would use
			// without it, avoiding recursion into this one.
			val delegate = moshi.nextAdapter<Map<String, Any?>>(this, this.type, annotations)
			return PayloadMigrationAdapter(delegate, migrations)
		}
	}

	// Migrations are only applied when the decoded payload is mutable.
	override fun fromJson(reader: JsonReader) = delegate.fromJson(reader)?.also { payload ->
		if (payload is MutableMap<String, Any?>) {
			// Every migration mutates the same map in array order, so later ones see earlier ones'
			// changes.
			migrations.forEach { migration ->
				payload.run(migration.invoke)
			}
		}
	}

	override fun toJson(writer: JsonWriter, value: Map<String, Any?>?) = delegate.toJson(writer, value)
}
