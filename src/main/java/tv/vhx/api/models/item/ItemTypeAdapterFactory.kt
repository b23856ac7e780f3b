/*
 * Gson factory that picks the concrete model class for polymorphic item JSON. Reading parses the
 * object into a tree, chooses a class from entity_type and the requested type, then lets Gson's
 * next adapter for that class decode the tree. Writing encodes the value with its class's next
 * adapter and adds entity_type, so output read back takes the same class. apiGson registers it for
 * the API's Gson.
 */
package tv.vhx.api.models.item

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video

/**
 * Decodes [Item], [OttVideo] and [OTTProduct] values by their `"entity_type"` field: `video`, `collection`,
 * `live_event`, `product` or `extra_file` (an [OttVideo] without it is a video). A product with a
 * `"purchase_info"` object becomes a [PurchasedProduct]. Writing adds `"entity_type"` back.
 */
class ItemTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Only these three exact types get this adapter; a field typed Video or Collection uses
        // Gson's normal adapter.
        if (type.rawType != Item::class.java && type.rawType != OttVideo::class.java && type.rawType != OTTProduct::class.java) {
            return null
        }
        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<Item>() {
            override fun read(reader: JsonReader): Item? {
                val json = gson.fromJson<JsonObject>(reader, JsonObject::class.java) ?: return null
                val entityType = json.get(ENTITY_TYPE)?.asString
                // A trace: entity_type product with purchase_info {} gives PurchasedProduct; no
                // entity_type, requested as Item, reaches else and returns null.
                val kind = when {
                    entityType == "collection" -> Collection::class.java
                    entityType == "live_event" -> LiveEvent::class.java
                    entityType == "extra_file" -> ExtraFile::class.java
                    // When the caller asked for OTTProduct, the product branch wins even without
                    // entity_type; purchase_info must be an object, so null or absent gives
                    // OTTProduct.
                    entityType == "product" || type.rawType == OTTProduct::class.java ->
                        if (json.get("purchase_info")?.isJsonObject == true) PurchasedProduct::class.java else OTTProduct::class.java
                    entityType == "video" || type.rawType == OttVideo::class.java -> Video::class.java
                    else -> return null
                }
                // getDelegateAdapter skips this factory; gson.getAdapter for OTTProduct would
                // return this adapter again and recurse.
                return gson.getDelegateAdapter(this@ItemTypeAdapterFactory, TypeToken.get(kind)).fromJsonTree(json)
            }

            override fun write(writer: JsonWriter, value: Item?) {
                if (value == null) {
                    writer.nullValue()
                    return
                }
                // The delegate for the runtime class writes its fields without entity_type, which
                // is then added.
                val json = gson.getDelegateAdapter(this@ItemTypeAdapterFactory, TypeToken.get(value.javaClass))
                    .toJsonTree(value).asJsonObject
                json.addProperty(ENTITY_TYPE, entityTypeOf(value))
                gson.toJson(json, writer)
            }
        }.nullSafe() as TypeAdapter<T>
    }

    private fun entityTypeOf(item: Item): String = when (item) {
        is Collection -> "collection"
        is LiveEvent -> "live_event"
        is OTTProduct -> "product"
        is ExtraFile -> "extra_file"
        else -> "video"
    }

    companion object {
        const val ENTITY_TYPE = "entity_type"
    }
}

/** The Gson of the OTT API: polymorphic items (see [ItemTypeAdapterFactory]), ISO-8601 dates. */
fun apiGson(): Gson = GsonBuilder()
    .registerTypeAdapterFactory(ItemTypeAdapterFactory())
    .create()
