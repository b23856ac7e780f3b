/*
 * Converts a Platform object to and from a JSON object with fourteen snake_case keys, one of them
 * holding a nested screen object. fromJson matches each key to its position in the options list,
 * decodes the value with an adapter shared by every field of that type, and keeps it in a nullable
 * local. Once the object is closed, it builds Platform, failing if any key never appeared. toJson
 * writes all fourteen keys back in the same order and under the same names, so its output can be
 * read by fromJson. The three value adapters are looked up from Moshi once, when this adapter is
 * built.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class PlatformJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Platform>() {
    
    /**
     * selectName returns a key's index in this list, and the when branches 0 to 13 in fromJson
     * depend on it, so reordering or inserting a key shifts every branch after it.
     */
    private val options: Options = Options.of(
        "device_language",
        "device_type",
        "device_model",
        "device_model_id",
        "device_orientation",
        "device_text_size",
        "device_text_direction",
        "dark_mode",
        "advertiser_id",
        "device_timezone",
        "device_currency",
        "screen",
        "network",
        "platform",
    )
    
    /**
     * One adapter serves all twelve String fields; the field name passed here is only the first
     * field that uses it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "deviceLanguage",
    )
    
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "isDarkMode"
    )
    
    private val screenInfoAdapter: JsonAdapter<ScreenInfo> = moshi.adapter(
        ScreenInfo::class.java, emptySet(), "screenInfo"
    )
    
    override fun toString(): String {
        // The capacity of 30 is the exact length of "GeneratedJsonAdapter(Platform)": 20 + 1 + 8 +
        // 1.
        return buildString(30) {
            append("GeneratedJsonAdapter(").append("Platform").append(')')
        }
    }
    
    /**
     * Each local starts as null so that a key that never appeared can be told apart from one that
     * was read. If a key appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): Platform {
        reader.beginObject()
        var deviceLanguage: String? = null
        var deviceType: String? = null
        var deviceManufacturer: String? = null
        var deviceModel: String? = null
        var deviceOrientation: String? = null
        var deviceTextSize: String? = null
        var deviceTextDirection: String? = null
        var isDarkMode: Boolean? = null
        var advertisingId: String? = null
        var deviceTimeZone: String? = null
        var deviceCurrency: String? = null
        var screenInfo: ScreenInfo? = null
        var networkType: String? = null
        var name: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key present with an explicit JSON null fails here, at once, with
                // unexpectedNull, before the rest of the object is read.
                0 -> deviceLanguage = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceLanguage", "device_language", reader
                    )
                
                1 -> deviceType = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceType", "device_type", reader
                    )
                
                // The key device_model fills deviceManufacturer and device_model_id fills
                // deviceModel, and toJson uses the same pairing, so any change must be made in
                // both places.
                2 -> deviceManufacturer = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceManufacturer", "device_model", reader
                    )
                
                3 -> deviceModel = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceModel", "device_model_id", reader
                    )
                
                4 -> deviceOrientation = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceOrientation", "device_orientation", reader
                    )
                
                5 -> deviceTextSize = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceTextSize", "device_text_size", reader
                    )
                
                6 -> deviceTextDirection = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceTextDirection", "device_text_direction", reader
                    )
                
                7 -> isDarkMode = booleanAdapter.fromJson(reader)
                    ?: throw unexpectedNull("isDarkMode", "dark_mode", reader)
                
                8 -> advertisingId = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "advertisingId", "advertiser_id", reader
                    )
                
                9 -> deviceTimeZone = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceTimeZone", "device_timezone", reader
                    )
                
                10 -> deviceCurrency = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "deviceCurrency", "device_currency", reader
                    )
                
                11 -> screenInfo = screenInfoAdapter.fromJson(reader)
                    ?: throw unexpectedNull("screenInfo", "screen", reader)
                
                12 -> networkType = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("networkType", "network", reader)
                
                13 -> name = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("name", "platform", reader)
                
                -1 -> {
                    // An unknown key is skipped together with its value. For example,
                    // {"platform":"android","extra":1} drops "extra" but still fails later because
                    // device_language is missing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The closing brace is consumed before any missing-key check, so a truncated object fails
        // in the reader rather than with missingProperty.
        reader.endObject()
        // Missing keys are checked in the order of these arguments, and only the first one is
        // reported. If both dark_mode and platform are absent, the error names isDarkMode.
        return Platform(
            deviceLanguage = deviceLanguage ?: throw missingProperty(
                "deviceLanguage", "device_language", reader
            ),
            deviceType = deviceType ?: throw missingProperty(
                "deviceType", "device_type", reader
            ),
            deviceManufacturer = deviceManufacturer ?: throw missingProperty(
                "deviceManufacturer", "device_model", reader
            ),
            deviceModel = deviceModel ?: throw missingProperty(
                "deviceModel", "device_model_id", reader
            ),
            deviceOrientation = deviceOrientation ?: throw missingProperty(
                "deviceOrientation", "device_orientation", reader
            ),
            deviceTextSize = deviceTextSize ?: throw missingProperty(
                "deviceTextSize", "device_text_size", reader
            ),
            deviceTextDirection = deviceTextDirection
                ?: throw missingProperty(
                    "deviceTextDirection", "device_text_direction", reader
                ),
            isDarkMode = isDarkMode
                ?: throw missingProperty("isDarkMode", "dark_mode", reader),
            advertisingId = advertisingId
                ?: throw missingProperty(
                    "advertisingId", "advertiser_id", reader
                ),
            deviceTimeZone = deviceTimeZone
                ?: throw missingProperty(
                    "deviceTimeZone", "device_timezone", reader
                ),
            deviceCurrency = deviceCurrency
                ?: throw missingProperty(
                    "deviceCurrency", "device_currency", reader
                ),
            screenInfo = screenInfo
                ?: throw missingProperty("screenInfo", "screen", reader),
            networkType = networkType
                ?: throw missingProperty("networkType", "network", reader),
            name = name ?: throw missingProperty("name", "platform", reader),
        )
    }
    
    /**
     * Every field is written on every call, in the same order as the options list.
     */
    override fun toJson(
        writer: JsonWriter, value: Platform?
    ) {
        // A null Platform is refused with NullPointerException; the message points callers to
        // nullSafe() for writing nullable values.
        @Suppress("NAME_SHADOWING") val value = value ?: throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values."
        )
        writer.beginObject()
        writer.name("device_language")
        stringAdapter.toJson(writer, value.deviceLanguage)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        // This mirrors the pairing in fromJson: deviceManufacturer goes out as device_model, and
        // deviceModel goes out as device_model_id.
        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceManufacturer)
        writer.name("device_model_id")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.name("device_orientation")
        stringAdapter.toJson(writer, value.deviceOrientation)
        writer.name("device_text_size")
        stringAdapter.toJson(writer, value.deviceTextSize)
        writer.name("device_text_direction")
        stringAdapter.toJson(writer, value.deviceTextDirection)
        writer.name("dark_mode")
        booleanAdapter.toJson(writer, value.isDarkMode)
        writer.name("advertiser_id")
        stringAdapter.toJson(writer, value.advertisingId)
        writer.name("device_timezone")
        stringAdapter.toJson(writer, value.deviceTimeZone)
        writer.name("device_currency")
        stringAdapter.toJson(writer, value.deviceCurrency)
        writer.name("screen")
        // This delegates to the same ScreenInfo adapter used for reading, which writes the nested
        // object's own braces.
        screenInfoAdapter.toJson(writer, value.screenInfo)
        writer.name("network")
        stringAdapter.toJson(writer, value.networkType)
        writer.name("platform")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
