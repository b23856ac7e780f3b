// Stand-in for the site's content behind its API server (for tests and the start): the catalog read from
// stubs/data/catalog.json, with the fields the real API derives filled in, and its sorting, search and up next.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/** The stub server's catalog: items by id in the models' JSON form (`{base}` stands for the server's URL). */
class Catalog(file: File) {
    val root: JsonObject = JsonParser.parseString(file.readText()).asJsonObject
    val site: JsonObject = root.getAsJsonObject("site")
    val siteId: String = site["id"].asString
    private val byId = LinkedHashMap<Long, JsonObject>()
    val categories = load("categories", "collection")
    val collections = load("collections", "collection")
    val videos = load("videos", "video")
    val liveEvents = load("live_events", "live_event")
    val extras = load("extras", "extra_file")
    val products = load("products", "product")
    private val parents = HashMap<Long, Long>()

    init {
        categories.forEach { it.addProperty("type", "category") }
        (collections + liveEvents).filter { it.str("type") != "playlist" }.forEach { p ->
            own(p).forEach { parents.putIfAbsent(it.id, p.id) }
        }
        byId.values.forEach { item ->
            val title = item.str("title").orEmpty()
            val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
            item.addProperty("site_id", site["id"].asLong)
            item.putIfAbsent("slug", slug)
            item.putIfAbsent("page_url", "https://demo.streaming.example/$slug")
            item.putIfAbsent("updated_at", item.str("created_at"))
            if (!item.has("thumbnails")) item.add("thumbnails", thumbnails())
            if (item.has("children")) item.addProperty("items_count", children(item).size)
        }
        collections.filter { it.str("type") == "series" }.forEach { series ->
            series.addProperty("episodes_count", children(series).sumOf { children(it).size })
        }
        collections.filter { it.str("type") == "season" }.forEach { season ->
            val number = children(byId.getValue(parents.getValue(season.id))).indexOf(season) + 1
            children(season).forEachIndexed { i, episode ->
                val metadata = episode.obj("metadata")
                metadata.add("season", JsonObject().apply { addProperty("number", number); addProperty("episode_number", i + 1) })
            }
        }
        products.forEach { product ->
            under(product).filter { it.str("entity_type") in setOf("video", "live_event") }.forEach { it.array("product_ids").add(product.id) }
        }
        (videos + liveEvents).forEach { item -> item.putIfAbsent("short_description", item.str("description")) }
        videos.forEach { video ->
            if (!video.has("duration")) video.add("duration", JsonObject().apply { addProperty("seconds", 4) })
            parents[video.id]?.takeIf { byId[it]?.str("entity_type") == "collection" }?.let { video.addProperty("canonical_collection_id", it) }
            top(video).takeIf { it !== video }?.let { video.addProperty("parent_name", it.str("title")) }
            video.addProperty("is_free", video["is_free"]?.asBoolean ?: false)
        }
    }

    private fun load(key: String, entityType: String): List<JsonObject> =
        (root.getAsJsonArray(key) ?: JsonArray()).map { it.asJsonObject.apply { addProperty("entity_type", entityType) } }
            .onEach { byId[it.id] = it }

    private fun thumbnails(): JsonObject {
        val image = JsonObject().apply { listOf("small", "medium", "large", "source").forEach { addProperty(it, "{base}media/poster.jpg") } }
        return JsonObject().apply { listOf("16_9", "1_1", "2_3", "16_9_background").forEach { add(it, image) } }
    }

    fun item(id: Long): JsonObject? = byId[id]

    fun children(item: JsonObject): List<JsonObject> = item["children"]?.asJsonArray?.mapNotNull { byId[it.asLong] }.orEmpty()

    /** [item]'s children, and a live event's latest video, which is its own as its past videos are. */
    private fun own(item: JsonObject): List<JsonObject> = children(item) + listOfNotNull(item.getAsJsonObject("latest_video")?.let { byId[it.id] })

    /** Every item below [item] (depth first). */
    fun under(item: JsonObject): List<JsonObject> = own(item).flatMap { listOf(it) + under(it) }

    /** The videos of [item] in watching order, without trailers. */
    fun videosOf(item: JsonObject): List<JsonObject> =
        if (item.str("entity_type") == "video") listOf(item)
        else children(item).flatMap { videosOf(it) }.filter { it["is_trailer"]?.asBoolean != true }

    /** The series, movie or live event at the top of [item]'s parents (the item itself when it has none). */
    fun top(item: JsonObject): JsonObject = parents[item.id]?.let { top(byId.getValue(it)) } ?: item

    private fun lineage(item: JsonObject): List<JsonObject> = listOf(item) + (parents[item.id]?.let { lineage(byId.getValue(it)) } ?: emptyList())

    /** The item's values of a metadata list (genres, tags, cast, crew), its parents' included, lower case. */
    fun metadataValues(item: JsonObject, field: String): Set<String> = lineage(item).flatMap { ancestor ->
        ancestor.getAsJsonObject("metadata")?.getAsJsonArray(field)?.flatMap { entry ->
            listOf("keyword", "name", "actor").mapNotNull { entry.asJsonObject.str(it)?.lowercase() }
        }.orEmpty()
    }.toSet()

    fun sort(items: List<JsonObject>, sort: String?): List<JsonObject> = when (sort) {
        null, "", "default" -> items
        "alphabetical" -> items.sortedBy { it.str("title")?.lowercase() }
        "newest", "release_date" -> items.sortedByDescending { it.str("created_at") }
        "oldest" -> items.sortedBy { it.str("created_at") }
        "scheduled_date" -> items.sortedBy { it.str("scheduled_at") ?: it.str("created_at") }
        else -> throw Fail(400, "Unknown sort: $sort")
    }

    /**
     * Items whose title or description holds [query] (or, for `key:value`, whose cast, crew, genres or tags hold the
     * value), of one of [types] (entity or collection types), with one of the values of each filter of [filters].
     */
    fun search(query: String, types: Set<String>, filters: Map<String, Set<String>>): List<JsonObject> {
        val (key, value) = query.split(":", limit = 2).let { if (it.size == 2) it[0].trim().lowercase() to it[1].trim().lowercase() else "" to "" }
        val field = mapOf("genre" to "genres", "genres" to "genres", "tag" to "tags", "tags" to "tags", "cast" to "cast", "actor" to "cast", "crew" to "crew")[key]
        val text = query.trim().lowercase()
        return (videos + collections.filter { it.str("type") != "season" } + liveEvents).filter { item ->
            (types.isEmpty() || item.str("entity_type") in types || item.str("type") in types) &&
                (if (field != null) value in metadataValues(item, field)
                else listOf("title", "description", "short_description").any { item.str(it)?.lowercase()?.contains(text) == true }) &&
                filters.all { (name, wanted) -> metadataValues(item, filterField(name)).any { it in wanted } }
        }
    }

    private fun filterField(name: String): String =
        searchFilters().firstOrNull { it.str("value") == name }?.str("field") ?: throw Fail(400, "Unknown filter: $name")

    fun searchFilters(): List<JsonObject> = root.getAsJsonArray("search_filters").map { it.asJsonObject }

    /** The options of a search filter: the distinct values of its metadata list in the catalog. */
    fun filterOptions(name: String): List<JsonObject> {
        val field = filterField(name)
        return byId.values.flatMap { it.getAsJsonObject("metadata")?.getAsJsonArray(field)?.map { e -> e.asJsonObject }.orEmpty() }
            .map { entry -> JsonObject().apply {
                addProperty("label", entry.str("name"))
                addProperty("value", (entry.str("keyword") ?: entry.str("name"))?.lowercase())
            } }
            .distinct().sortedBy { it.str("label") }
    }

    /** The videos after [videoId] in [contextId] (or in the series or movie the video belongs to). */
    fun upNext(videoId: Long, contextId: Long?): List<JsonObject> {
        val video = byId[videoId]?.takeIf { it.str("entity_type") == "video" } ?: throw Fail(404, "No video $videoId")
        val list = videosOf(contextId?.let { byId[it] } ?: top(video))
        return list.drop(list.indexOfFirst { it.id == videoId } + 1).filter { it.id != videoId }
    }

    /** [item] as the API sends it, without the data file's own keys. */
    fun out(item: JsonObject): JsonObject = item.deepCopy().apply { listOf("children", "file", "text_tracks").forEach { remove(it) } }
}

val JsonObject.id: Long get() = this["id"].asLong

fun JsonObject.str(key: String): String? = this[key]?.takeIf { !it.isJsonNull }?.asString

private fun JsonObject.putIfAbsent(key: String, value: String?) {
    if (!has(key)) addProperty(key, value)
}

private fun JsonObject.obj(key: String): JsonObject = getAsJsonObject(key) ?: JsonObject().also { add(key, it) }

private fun JsonObject.array(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }
