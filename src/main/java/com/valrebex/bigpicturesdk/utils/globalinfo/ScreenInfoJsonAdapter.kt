/*
 * Reads and writes ScreenInfo as a JSON object with the keys dpi, height, width and size. fromJson
 * maps each key to its position in options, decodes the value into a nullable local, skips unknown
 * keys, and after the object closes builds ScreenInfo, failing on the first absent key. toJson
 * writes all four keys in the same order. PlatformJsonAdapter reaches this code through Moshi for
 * its nested "screen" value.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class ScreenInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ScreenInfo>() {
    
    /**
     * The indices 0 to 3 returned by selectName are matched by the when branches in fromJson, so
     * this order must stay in step with them.
     */
    private val options: Options = Options.of(
        "dpi", "height", "width", "size"
    )
    
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(
        Float::class.java,
        emptySet(),
        "dpi",
    )
    
    /**
     * The same Int adapter decodes and writes both height and width.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        "height",
    )
    
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "size"
    )
    
    override fun toString(): String {
        // The capacity of 32 equals the length of "GeneratedJsonAdapter(ScreenInfo)": 20 + 1 + 10
        // + 1.
        return buildString(32) {
            append("GeneratedJsonAdapter(").append("ScreenInfo").append(')')
        }
    }
    
    /**
     * An explicit null fails at once with unexpectedNull, and a repeated key keeps its last value.
     * For example, {"dpi":2.5,"height":1920,"width":1080} reads the three values but throws
     * missingProperty for size after endObject.
     */
    override fun fromJson(reader: JsonReader): ScreenInfo {
        reader.beginObject()
        var dpi: Float? = null
        var height: Int? = null
        var width: Int? = null
        var size: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> dpi = floatAdapter.fromJson(reader)
                    ?: throw unexpectedNull("dpi", "dpi", reader)
                
                1 -> height = intAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "height", "height", reader
                    )
                
                2 -> width = intAdapter.fromJson(reader)
                    ?: throw unexpectedNull("width", "width", reader)
                
                3 -> size = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("size", "size", reader)
                
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ScreenInfo(
            dpi = dpi ?: throw missingProperty("dpi", "dpi", reader),
            height = height ?: throw missingProperty(
                "height", "height", reader
            ),
            width = width ?: throw missingProperty("width", "width", reader),
            size = size ?: throw missingProperty("size", "size", reader),
        )
    }
    
    override fun toJson(
        writer: JsonWriter, value: ScreenInfo?
    ) {
        // A null ScreenInfo is refused with NullPointerException instead of writing a JSON null;
        // nullSafe() is needed for that.
        @Suppress("NAME_SHADOWING") val value = value ?: throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values."
        )
        writer.beginObject()
        writer.name("dpi")
        floatAdapter.toJson(writer, value.dpi)
        writer.name("height")
        intAdapter.toJson(writer, value.height)
        writer.name("width")
        intAdapter.toJson(writer, value.width)
        writer.name("size")
        stringAdapter.toJson(writer, value.size)
        writer.endObject()
    }
}
