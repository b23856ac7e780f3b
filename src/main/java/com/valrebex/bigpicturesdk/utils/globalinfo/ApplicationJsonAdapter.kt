/*
 * Converts `Application` objects to and from JSON objects with snake_case keys, using Moshi.
 * Delegate adapters for each property type are looked up once, when the adapter is built, and
 * reused on every call. `fromJson` matches each key against `options` by index and parses its
 * value with the matching delegate. It keeps each value in a nullable local and builds the object
 * only after the whole JSON object has been read. `toJson` writes the same nine keys in a fixed
 * order, so one adapter can read back what the other writes.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.valrebex.bigpicturesdk.config.Version

internal class ApplicationJsonAdapter(moshi: Moshi) : JsonAdapter<Application>() {
  /**
   * `selectName` returns a position in this list, so the branches 0 to 8 in `fromJson` depend on
   * this exact order; reordering keys means renumbering them. The key "application" carries
   * `name`, and "device_id" carries `installationId`.
   */
  private val options = JsonReader.Options.of("application", "product", "session_id",
      "build_number", "device_id", "session_started_at", "in_background",
      "application_permissions", "version")

  /**
   * One string adapter serves all four string properties, though it is looked up under the field
   * name "name".
   */
  private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")

  private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "sessionId")

  private val longAdapter = moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(),
      "sessionStartTime")

  private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(),
      "isAppInBackground")

  private val listOfStringAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(
      List::class.java, String::class.java), emptySet(), "permissions")

  private val versionAdapter = moshi.adapter<Version>(Version::class.java, emptySet(), "version")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("Application").append(')') }

  /**
   * A key that appears twice is simply reassigned, so its last value wins. An explicit JSON null
   * for a known key throws `unexpectedNull` at once.
   */
  override fun fromJson(reader: JsonReader): Application {
    var name: String? = null
    var product: String? = null
    var sessionId: Int? = null
    var buildNumber: String? = null
    var installationId: String? = null
    var sessionStartTime: Long? = null
    var isAppInBackground: Boolean? = null
    var permissions: List<String>? = null
    var version: Version? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys give -1, so extra fields in the input are tolerated.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
            "application", reader)
        1 -> product = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("product",
            "product", reader)
        2 -> sessionId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "session_id", reader)
        3 -> buildNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("buildNumber",
            "build_number", reader)
        4 -> installationId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("installationId", "device_id", reader)
        5 -> sessionStartTime = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionStartTime", "session_started_at", reader)
        6 -> isAppInBackground = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isAppInBackground", "in_background", reader)
        7 -> permissions = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("permissions", "application_permissions", reader)
        8 -> version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // `skipValue` discards the whole value, including any nested object or array.
          reader.skipValue()
        }
      }
    }
    // Missing properties are only detected after this point, once the closing brace has been
    // consumed.
    reader.endObject()
    // Checks run in argument order, so the first absent property is the one reported; for example,
    // input `{"application":"x"}` fails on `product`.
    return Application(
        name = name ?: throw Util.missingProperty("name", "application", reader),
        product = product ?: throw Util.missingProperty("product", "product", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
        buildNumber = buildNumber ?: throw Util.missingProperty("buildNumber", "build_number",
            reader),
        installationId = installationId ?: throw Util.missingProperty("installationId", "device_id",
            reader),
        sessionStartTime = sessionStartTime ?: throw Util.missingProperty("sessionStartTime",
            "session_started_at", reader),
        isAppInBackground = isAppInBackground ?: throw Util.missingProperty("isAppInBackground",
            "in_background", reader),
        permissions = permissions ?: throw Util.missingProperty("permissions",
            "application_permissions", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader)
    )
  }

  /**
   * The value must be non-null: a null `value_` throws instead of writing a JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: Application?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Key names must match `options` so that the read side can parse this output again.
    writer.beginObject()
    writer.name("application")
    stringAdapter.toJson(writer, value_.name)
    writer.name("product")
    stringAdapter.toJson(writer, value_.product)
    writer.name("session_id")
    intAdapter.toJson(writer, value_.sessionId)
    writer.name("build_number")
    stringAdapter.toJson(writer, value_.buildNumber)
    writer.name("device_id")
    // Written under "device_id", mirroring the read side.
    stringAdapter.toJson(writer, value_.installationId)
    writer.name("session_started_at")
    longAdapter.toJson(writer, value_.sessionStartTime)
    writer.name("in_background")
    booleanAdapter.toJson(writer, value_.isAppInBackground)
    writer.name("application_permissions")
    listOfStringAdapter.toJson(writer, value_.permissions)
    writer.name("version")
    versionAdapter.toJson(writer, value_.version)
    writer.endObject()
  }
}
