/*
 * Converts a Version to and from a JSON object whose four string values sit under the keys full,
 * major, minor and patch. fromJson reads the keys in any order into nullable locals and skips
 * unknown keys. It builds the Version only after the whole object is consumed, failing if any key
 * is missing or null. toJson writes all four keys in a fixed order, and both directions share one
 * String adapter taken from the Moshi instance.
 */
package com.valrebex.bigpicturesdk.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Adapter that matches the json config to the Kotlin field names of [Version]
 */
class VersionJsonAdapter(moshi: Moshi) : JsonAdapter<Version>() {

    /**
     * selectName returns the index of the matched key, so 0 to 3 follow this order and the when
     * branches in fromJson depend on it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("full", "major", "minor", "patch")
    /**
     * One String adapter serves all four properties; "fullVersion" is only the field name handed
     * to the lookup.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "fullVersion")

    /**
     * The capacity of 29 is the exact length of "GeneratedJsonAdapter(Version)": 21 + 7 + 1
     * characters.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Version").append(')')
    }

    override fun fromJson(reader: JsonReader): Version {
        var fullVersion: String? = null
        var major: String? = null
        var minor: String? = null
        var patch: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present but holds JSON null throws here at once, while an absent
                // key is caught only after endObject.
                0 -> fullVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("fullVersion", "full", reader)
                1 -> major = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("major", "major", reader)
                2 -> minor = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("minor", "minor", reader)
                3 -> patch = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("patch", "patch", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both name and value keeps the reader aligned, so an extra key such
                    // as "build" is ignored rather than failing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"full":"1.2.3","major":"1"} reads fine but fails here on the missing
        // minor.
        return Version(
            fullVersion = fullVersion ?: throw Util.missingProperty("fullVersion", "full", reader),
            major = major ?: throw Util.missingProperty("major", "major", reader),
            minor = minor ?: throw Util.missingProperty("minor", "minor", reader),
            patch = patch ?: throw Util.missingProperty("patch", "patch", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Version?) {
        // A null Version is rejected instead of being written as JSON null.
        if (value == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values."
        )

        writer.beginObject()
        writer.name("full")
        stringAdapter.toJson(writer, value.fullVersion)

        writer.name("major")
        stringAdapter.toJson(writer, value.major)

        writer.name("minor")
        stringAdapter.toJson(writer, value.minor)

        writer.name("patch")
        stringAdapter.toJson(writer, value.patch)

        writer.endObject()
    }
}
