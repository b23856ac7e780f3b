// Stand-in for the site's OTT API server (RestClient's services, OttClient's v4 API, the analytics ingest, support
// requests and the speed test), for tests and the start: serves stubs/data/catalog.json on 127.0.0.1 and keeps the
// users' state in memory. Every customer is unsubscribed/unpaid until a test's own `stub/entitle` call says otherwise.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

/** A failed call: HTTP [status] with `{"message": ...}`. */
class Fail(val status: Int, message: String) : Exception(message)

/** The stub OTT API server on 127.0.0.1 ([port] 0 = a free port). */
class StubOttServer(private val port: Int = 0, dataDir: File = File("stubs/data")) {
    private val media = File(dataDir, "media")
    private val catalog = Catalog(File(dataDir, "catalog.json"))
    private lateinit var server: HttpServer
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private val users = catalog.root.getAsJsonArray("users").map { it.asJsonObject }.toMutableList()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val refreshOf = HashMap<String, String>()
    private val codes = HashMap<String, String?>()
    private val links = HashMap<String, Pair<String, Boolean>>()
    private val purchases = HashMap<String, MutableMap<Long, JsonObject>>()
    private val receipts = HashMap<String, String>()
    private val watchlists = HashMap<String, LinkedHashMap<Long, String>>()
    private val playStates = HashMap<String, MutableMap<Long, JsonObject>>()
    private val comments = catalog.root.getAsJsonArray("comments").map { it.asJsonObject }.toMutableList()
    private val reported = JsonArray()
    private val ingest = JsonArray()
    private val support = JsonArray()
    private var nextId = 10_000L

    init {
        // the play states that the data file gives its users, in the order they were played
        val start = System.currentTimeMillis()
        users.forEach { user ->
            user.getAsJsonArray("play_states")?.map { it.asJsonObject }?.forEachIndexed { i, state ->
                saveState(user.str("id")!!, item(state["video_id"].asLong, "video"), state["timecode"].asLong, emptyMap(), start + i)
            }
        }
    }

    private class Call(val method: String, val params: MutableMap<String, String>, val body: JsonElement?, val token: String?) {
        lateinit var match: MatchResult
        var user: JsonObject? = null
        fun long(group: Int) = match.groupValues[group].toLong()
        fun int(name: String, default: Int) = params[name]?.toIntOrNull() ?: default
        fun need(name: String) = params[name]?.takeIf { it.isNotBlank() } ?: throw Fail(422, "Missing $name")
        fun me() = user ?: throw Fail(401, "Sign in required")
    }

    private class Route(val method: String, path: String, val public: Boolean, val handle: (Call) -> Any?) {
        val regex = Regex(path)
    }

    private class Answer(val status: Int, val body: JsonElement?)

    fun start(): StubOttServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() = server.stop(0)

    /** Calls one of the `stub/` controls (e.g. `stub/entitle?user=5001&product=10`) and gives the answer's body. */
    fun control(pathAndQuery: String, method: String = "POST"): String =
        (URL(url + pathAndQuery).openConnection() as HttpURLConnection).run {
            requestMethod = method
            (if (responseCode < 400) inputStream else errorStream).readBytes().decodeToString()
        }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/")
            val params = form(ex.requestURI.rawQuery)
            when {
                path.startsWith("media/") -> return sendFile(ex, File(media, path.removePrefix("media/")))
                path == "speedtest/download" -> return sendZeros(ex, params["bytes"]?.toLongOrNull() ?: 1_000_000L)
            }
            val text = ex.requestBody.readBytes().decodeToString().trim()
            val body = if (text.startsWith("{") || text.startsWith("[")) JsonParser.parseString(text) else null
            if (body == null) params += form(text)
            (body as? JsonObject)?.entrySet()?.filter { it.value.isJsonPrimitive }?.forEach { params.putIfAbsent(it.key, it.value.asString) }
            val call = Call(ex.requestMethod, params, body, ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            when (val answer = synchronized(this) { route(path, call) }) {
                null -> send(ex, 204, null)
                is Answer -> send(ex, answer.status, answer.body)
                else -> send(ex, 200, answer as JsonElement)
            }
        } catch (fail: Fail) {
            send(ex, fail.status, message(fail.message))
        } finally {
            ex.close()
        }
    }

    private fun route(path: String, call: Call): Any? {
        val route = routes.firstOrNull { it.method == call.method && it.regex.matches(path) }
            ?: throw Fail(404, "No route for ${call.method} $path")
        call.match = route.regex.matchEntire(path)!!
        if (!route.public && call.token != null) {
            val userId = accessTokens[call.token] ?: throw Fail(401, "Invalid or expired access token")
            call.user = user(userId)
        }
        return route.handle(call)
    }

    private fun form(text: String?): MutableMap<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }
        .toMutableMap()

    private fun send(ex: HttpExchange, status: Int, body: JsonElement?) {
        val bytes = body?.let { Gson().toJson(it).replace("{base}", url).encodeToByteArray() }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        if (!file.isFile || file.canonicalFile.parentFile != media.canonicalFile) return send(ex, 404, message("No such file"))
        val type = mapOf("mp4" to "video/mp4", "vtt" to "text/vtt", "jpg" to "image/jpeg")[file.extension] ?: "application/octet-stream"
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun sendZeros(ex: HttpExchange, bytes: Long) {
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, bytes)
        val chunk = ByteArray(64 * 1024)
        var left = bytes
        while (left > 0) {
            ex.responseBody.write(chunk, 0, minOf(left, chunk.size.toLong()).toInt())
            left -= chunk.size
        }
    }

    private fun message(text: String?) = JsonObject().apply { addProperty("message", text) }

    private fun json(vararg pairs: Pair<String, Any?>) = Gson().toJsonTree(mapOf(*pairs)).asJsonObject

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun user(id: String) = users.firstOrNull { it.str("id") == id } ?: throw Fail(404, "No user $id")

    private fun own(call: Call, userId: String): String {
        if (call.me().str("id") != userId) throw Fail(403, "Not your account")
        return userId
    }

    private fun item(id: Long, vararg entityTypes: String) =
        catalog.item(id)?.takeIf { entityTypes.isEmpty() || it.str("entity_type") in entityTypes } ?: throw Fail(404, "No item $id")

    private fun token(userId: String): JsonObject {
        val access = "at-${UUID.randomUUID()}"
        val refresh = "rt-${UUID.randomUUID()}"
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        refreshOf[access] = refresh
        // The answer gives a fixed expires_in of 7200 seconds, but this stub never drops a token
        // when that time passes. An access token lasts until stub/expire, stub/revoke,
        // v1/me/devices/revoke or deleting the account removes it. A refresh token is dropped only
        // when it is used, or by stub/revoke, v1/me/devices/revoke or deleting the account.
        return json("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to 7200)
    }

    private fun revoke(userId: String, refreshToo: Boolean, keep: String? = null) {
        accessTokens.entries.removeAll { it.value == userId && it.key != keep }
        if (refreshToo) refreshTokens.entries.removeAll { it.value == userId && it.key != refreshOf[keep] }
    }

    private fun customer(user: JsonObject): JsonObject {
        val subscribed = purchases[user.str("id")].orEmpty().keys.any { id ->
            item(id).getAsJsonObject("tier")?.let { it["level"] != null && it["free"]?.asBoolean == false } == true
        }
        // In this stub, sso_id is always null. subscribed is true only when a product granted
        // through stub/entitle has a tier with a level and a free flag that is false. No other
        // purchase or receipt makes it true.
        return json("id" to user.str("id"), "email" to user.str("email"), "name" to user.str("name"), "sso_id" to null, "subscribed" to subscribed)
    }

    private fun page(items: List<JsonObject>, call: Call, key: String = "items", view: (JsonObject) -> JsonObject = catalog::out): JsonObject {
        val perPage = call.int("per_page", 50).coerceAtLeast(1)
        val page = call.int("page", 1).coerceAtLeast(1)
        val pages = (items.size + perPage - 1) / perPage
        return JsonObject().apply {
            add(key, JsonArray().apply { items.drop((page - 1) * perPage).take(perPage).forEach { add(view(it)) } })
            add("pagination", json("current" to page, "count" to items.size, "next" to (page + 1).takeIf { page < pages },
                "previous" to (page - 1).takeIf { page > 1 }, "total_pages" to pages))
        }
    }

    private fun events(call: Call, items: List<JsonObject>) =
        if (call.params["include_events"] == "0") items.filter { it.str("entity_type") != "live_event" } else items

    private fun playable(call: Call, video: JsonObject) {
        if (video["is_free"]?.asBoolean == true) return
        val owned = purchases[call.user?.str("id")].orEmpty().keys
        if (video.getAsJsonArray("product_ids")?.any { it.asLong in owned } != true) {
            throw Fail(403, "A subscription or purchase is needed to watch this video")
        }
    }

    private fun liveStatus(id: Long): JsonObject {
        val item = item(id, "video", "live_event")
        val video = item.getAsJsonObject("latest_video")?.let { item(it.id) } ?: item
        return json("latest_video_id" to video.id, "live_status" to video.str("live_status"))
    }

    private fun states(userId: String) = playStates.getOrPut(userId) { HashMap() }

    /** Saves [userId]'s play state of [video] at [timecode]; duration, completion, platform and timestamp as [params] give them. */
    private fun saveState(userId: String, video: JsonObject, timecode: Long, params: Map<String, String>, timestamp: Long = System.currentTimeMillis()) {
        val duration = params["duration"]?.toLongOrNull() ?: video.getAsJsonObject("duration")["seconds"].asLong
        val completed = params["completed"]?.toBoolean() == true || (duration > 0 && timecode * 100 >= duration * 95)
        states(userId)[video.id] = json("video_id" to video.id, "timecode" to timecode, "duration" to duration,
            "platform" to (params["platform"] ?: "android"), "timestamp" to (params["timestamp"]?.toLongOrNull() ?: timestamp),
            "completed" to completed)
    }

    private fun commentView(comment: JsonObject) = JsonObject().apply {
        listOf("id", "content", "user_name", "created_at").forEach { add(it, comment[it]) }
        addProperty("replies_count", comments.count { it["parent"]?.asLong == comment.id })
        add("avatar", json("small" to "{base}media/poster.jpg"))
        add("_links", json("self" to mapOf("href" to "{base}v1/comments/${comment.id}")))
        add("author", json("id" to comment["user_id"]?.asString))
    }

    private fun comment(id: Long) = comments.firstOrNull { it.id == id } ?: throw Fail(404, "No comment $id")

    /** The video to resume in a collection: the last one played unless finished, then the one after it. */
    private fun resume(userId: String, collection: JsonObject): List<JsonObject> {
        val videos = catalog.videosOf(collection)
        val states = states(userId)
        val last = videos.filter { it.id in states }.maxByOrNull { states.getValue(it.id)["timestamp"].asLong } ?: return videos.take(1)
        return if (states.getValue(last.id)["completed"].asBoolean) videos.drop(videos.indexOf(last) + 1).take(1) else listOf(last)
    }

    private val site = "v2/sites/${catalog.siteId}/"
    private val routes: List<Route> = listOf(
        // Public: site config, sign-in, sign-up, analytics ingest, support requests, the test-only controls
        Route("GET", "${site}config", true) { catalog.site["config"] },
        Route("POST", "oauth/codes", true) { call ->
            checkClient(call)
            // The answer gives a fixed expires_in of 300 seconds, but this stub never lets a code
            // lapse. A code stays in codes until a code grant in oauth/token uses it after
            // stub/activate; before that, the grant gets a 404 that names the code as not
            // activated yet.
            val code = UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()
            codes[code] = null
            json("code" to code, "expires_in" to 300)
        },
        Route("POST", "oauth/token", true) { call -> oauthToken(call) },
        Route("POST", "oauth/magic_link", true) { call ->
            val email = call.need("email")
            users.firstOrNull { it.str("email") == email } ?: throw Fail(404, "No account for $email")
            val id = UUID.randomUUID().toString().take(8)
            links[id] = email to false
            json("status_url" to "{base}oauth/magic_link/$id/status")
        },
        Route("POST", "oauth/magic_link/(\\w+)/status", true) { call ->
            val (email, active) = links[call.match.groupValues[1]] ?: throw Fail(404, "No such link")
            if (!active) Answer(202, message("Waiting for the link in the email to be opened"))
            else token(users.first { it.str("email") == email }.str("id")!!)
        },
        Route("POST", "customers/billing", true) { call ->
            val receipt = (call.body as? JsonObject)?.get("receipt")?.toString().orEmpty()
            val userId = receipts.entries.firstOrNull { receipt.contains("\"${it.key}\"") }?.value ?: throw Fail(404, "No customer for this receipt")
            JsonObject().apply { add("token", token(userId)) }
        },
        Route("POST", "v1/customers", true) { call ->
            val email = call.need("email")
            if (users.any { it.str("email") == email }) throw Fail(422, "Email has already been taken")
            val user = json("id" to "${nextId++}", "email" to email, "password" to call.need("password"), "name" to (call.params["name"] ?: email.substringBefore("@")))
            users += user
            Answer(201, customer(user))
        },
        Route("POST", "ingest/events", true) { call -> ingest.add(call.body); null },
        Route("POST", "zendesk/requests", true) { call ->
            val body = call.body as? JsonObject ?: throw Fail(422, "Missing request")
            val request = (body.getAsJsonObject("request") ?: body).deepCopy().apply { addProperty("id", nextId++) }
            support.add(request)
            Answer(201, JsonObject().apply { add("request", request) })
        },
        Route("POST", "stub/activate", true) { call ->
            val code = call.need("code")
            if (code !in codes) throw Fail(404, "No code $code")
            codes[code] = call.params["user"] ?: users.first().str("id")
            null
        },
        Route("POST", "stub/activate_link", true) { call ->
            val email = call.need("email")
            links.entries.filter { it.value.first == email }.ifEmpty { throw Fail(404, "No link for $email") }
                .forEach { it.setValue(email to true) }
            null
        },
        Route("POST", "stub/entitle", true) { call ->
            val userId = user(call.need("user")).str("id")!!
            val product = item(call.need("product").toLong(), "product")
            val type = if (product["tier"] != null) "subscription" else call.params["type"] ?: "purchase"
            purchases.getOrPut(userId) { LinkedHashMap() }[product.id] = json("entity_id" to product.id, "purchase_type" to type,
                "purchased_at" to now(), "access" to "active", "subscription_source" to "api")
            call.params["receipt"]?.let { receipts[it] = userId }
            null
        },
        Route("POST", "stub/revoke", true) { call -> revoke(call.need("user"), refreshToo = true); null },
        Route("POST", "stub/expire", true) { call -> revoke(call.need("user"), refreshToo = false); null },
        Route("POST", "stub/live", true) { call ->
            val video = item(call.need("video").toLong(), "video")
            video.addProperty("live_status", call.need("status"))
            catalog.liveEvents.mapNotNull { it.getAsJsonObject("latest_video") }.filter { it.id == video.id }
                .forEach { it.addProperty("live_status", call.need("status")) }
            null
        },
        Route("GET", "stub/ingest", true) { ingest },
        Route("GET", "stub/support", true) { support },
        Route("GET", "stub/reports", true) { reported },

        // v1: the signed-in customer, comments, My List, video files
        Route("GET", "v1/me", false) { call -> customer(call.me()) },
        Route("POST", "v1/me/devices/revoke", false) { call -> revoke(call.me().str("id")!!, refreshToo = true, keep = call.token); null },
        Route("PUT", "v1/me/settings", false) { call ->
            call.me().add("settings", call.body)
            (call.body as? JsonObject)?.str("name")?.let { call.me().addProperty("name", it) }
            null
        },
        Route("DELETE", "v1/customers/(\\w+)", false) { call ->
            val userId = own(call, call.match.groupValues[1])
            users.removeAll { it.str("id") == userId }
            revoke(userId, refreshToo = true)
            null
        },
        Route("GET", "v1/videos/(\\d+)/comments", false) { call ->
            val videoId = item(call.long(1), "video").id
            page(comments.filter { it["video"].asLong == videoId && it["parent"] == null }.sortedByDescending { it.str("created_at") }, call) { commentView(it) }
        },
        Route("GET", "v1/comments/(\\d+)/replies", false) { call ->
            val parent = comment(call.long(1)).id
            page(comments.filter { it["parent"]?.asLong == parent }.sortedBy { it.str("created_at") }, call) { commentView(it) }
        },
        Route("POST", "v1/comments", false) { call ->
            val me = call.me()
            val video = item(call.need("video").toLong(), "video")
            val parent = call.params["comment"]?.substringAfterLast("/")?.toLongOrNull()?.let { comment(it).id }
            val comment = json("id" to nextId++, "video" to video.id, "parent" to parent, "user_id" to me.str("id"),
                "user_name" to me.str("name"), "content" to call.need("content"), "created_at" to now())
            comments += comment
            commentView(comment)
        },
        Route("POST", "v1/comments/(\\d+)/report", false) { call -> call.me(); reported.add(comment(call.long(1)).id); null },
        Route("DELETE", "v1/comments/(\\d+)", false) { call ->
            val comment = comment(call.long(1))
            if (comment.str("user_id") != call.me().str("id")) throw Fail(403, "Only its author can delete a comment")
            comments.removeAll { it === comment || it["parent"]?.asLong == comment.id }
            null
        },
        Route("GET", "v1/videos/(\\d+)/files", false) { call ->
            val video = item(call.long(1), "video")
            playable(call, video)
            JsonArray().apply { add(json("quality" to "hd", "format" to "mp4", "url" to "{base}media/${file(video)}")) }
        },
        Route("PUT", "v1/watchlist", false) { call ->
            val item = item(call.need("item_id").toLong())
            watchlists.getOrPut(call.me().str("id")!!) { LinkedHashMap() }[item.id] = call.params["entity_type"] ?: item.str("entity_type")!!
            null
        },
        Route("DELETE", "v1/watchlist", false) { call ->
            watchlists[call.me().str("id")]?.remove(call.need("item_id").toLong())
            null
        },

        // v2: the catalog and the user's lists
        Route("GET", "${site}categories", false) { call -> page(events(call, catalog.categories), call, "categories") },
        Route("GET", "${site}products", false) { call ->
            val ids = call.params["ids"]?.split(",")?.mapNotNull { it.trim().toLongOrNull() }
            val products = catalog.products.filter { ids == null || it.id in ids }
                .filter { call.params["type"] != "subscription" || it.getAsJsonObject("tier")?.get("level") != null }
            page(products, call, "products")
        },
        Route("GET", "${site}products/(\\d+)/items", false) { call -> page(events(call, catalog.children(item(call.long(1), "product"))), call) },
        Route("GET", "${site}collections/(\\d+)", false) { call -> catalog.out(item(call.long(1), "collection")) },
        Route("GET", "${site}collections/(\\d+)/items", false) { call ->
            page(catalog.sort(events(call, catalog.children(item(call.long(1), "collection"))), call.params["sort"]), call)
        },
        Route("GET", "${site}live_events/(\\d+)", false) { call -> catalog.out(item(call.long(1), "live_event")) },
        Route("GET", "${site}live_events/(\\d+)/status", false) { call -> liveStatus(item(call.long(1), "live_event").id) },
        Route("GET", "${site}live_events/(\\d+)/videos", false) { call ->
            page(catalog.sort(catalog.children(item(call.long(1), "live_event")), call.params["sort"]), call, "videos")
        },
        Route("GET", "${site}extras/(\\d+)", false) { call -> catalog.out(item(call.long(1), "extra_file")) },
        Route("GET", "${site}videos/(\\d+)/up_next", false) { call ->
            page(catalog.upNext(call.long(1), call.params["context_id"]?.toLongOrNull()), call)
        },
        Route("GET", "${site}search/filters", false) {
            JsonObject().apply { add("search_filters", JsonArray().apply { catalog.searchFilters().forEach { add(json("label" to it.str("label"), "value" to it.str("value"))) } }) }
        },
        Route("GET", "${site}search/filters/(\\w+)/options", false) { call ->
            page(catalog.filterOptions(call.match.groupValues[1]), call, "options") { it }
        },
        Route("GET", "${site}search", false) { call ->
            val types = call.params["types"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            val filters = call.params.filterKeys { it.startsWith("filters[") && it.endsWith("]") }
                .map { (key, value) -> key.removePrefix("filters[").removeSuffix("]") to value.lowercase().split(",").filter { it.isNotBlank() }.toSet() }
                .filter { it.second.isNotEmpty() }.toMap()
            page(catalog.search(call.params["query"].orEmpty(), types, filters), call)
        },
        Route("GET", "${site}users/(\\w+)/watchlist", false) { call ->
            val list = watchlists[own(call, call.match.groupValues[1])].orEmpty()
            val items = list.keys.reversed().map { item(it) }
                .filter { call.params["item_id"].let { id -> id == null || id == "${it.id}" } }
                .filter { call.params["entity_type"].let { type -> type == null || type == list[it.id] } }
            page(events(call, items), call)
        },
        Route("GET", "${site}users/(\\w+)/watching", false) { call ->
            val states = states(own(call, call.match.groupValues[1]))
            page(states.values.filter { !it["completed"].asBoolean }.sortedByDescending { it["timestamp"].asLong }.map { item(it["video_id"].asLong) }, call)
        },
        Route("GET", "${site}users/(\\w+)/resume", false) { call ->
            page(resume(own(call, call.match.groupValues[1]), item(call.need("collection_id").toLong(), "collection")), call)
        },
        Route("GET", "${site}users/(\\w+)/products", false) { call ->
            val owned = purchases[own(call, call.match.groupValues[1])].orEmpty()
            page(owned.keys.map { item(it) }, call, "products") { catalog.out(it).apply { add("purchase_info", owned.getValue(it.id)) } }
        },

        // v4: the player SDK's video, stream, text tracks, live status and play states
        Route("GET", "v4/videos/(\\d+)", false) { call -> catalog.out(item(call.long(1), "video")) },
        Route("GET", "v4/videos/(\\d+)/stream", false) { call ->
            val video = item(call.long(1), "video")
            playable(call, video)
            json("url" to "{base}media/${file(video)}")
        },
        Route("GET", "v4/videos/(\\d+)/text_tracks", false) { call ->
            val video = item(call.long(1), "video")
            JsonArray().apply {
                (video["text_tracks"] ?: catalog.root.getAsJsonObject("media")["text_tracks"]).asJsonArray.forEach { track ->
                    add(track.asJsonObject.deepCopy().apply { addProperty("url", "{base}media/${remove("file").asString}") })
                }
            }
        },
        Route("GET", "v4/videos/(\\d+)/live_status", false) { call -> liveStatus(call.long(1)) },
        Route("GET", "v4/users/(\\w+)/play_states", false) { call ->
            val states = states(own(call, call.match.groupValues[1]))
            JsonArray().apply { call.need("video_ids").split(",").mapNotNull { id -> id.trim().toLongOrNull()?.let { states[it] } }.forEach { add(it) } }
        },
        Route("PUT", "v4/users/(\\w+)/play_states/(\\d+)", false) { call ->
            saveState(own(call, call.match.groupValues[1]), item(call.long(2), "video"), call.need("timecode").toLong(), call.params)
            null
        },
    )

    private fun file(video: JsonObject) = video.str("file") ?: catalog.root.getAsJsonObject("media").str("file")

    private fun checkClient(call: Call) {
        call.params["client_id"]?.let { if (it != catalog.site.str("oauth_client_id")) throw Fail(401, "Unknown client") }
    }

    /** `oauth/token`: password, refresh token and device/authorization code grants. */
    private fun oauthToken(call: Call): JsonObject {
        checkClient(call)
        return when (val grant = call.need("grant_type")) {
            "password" -> {
                val user = users.firstOrNull { it.str("email") == call.params["email"] && it.str("password") == call.params["password"] }
                    ?: throw Fail(401, "Invalid email or password.")
                token(user.str("id")!!)
            }
            "refresh_token" -> token(refreshTokens.remove(call.need("refresh_token")) ?: throw Fail(401, "Invalid refresh token"))
            "code", "authorization_code", "device_code" -> {
                val code = call.need("code")
                if (code !in codes) throw Fail(400, "Invalid code")
                token(codes[code]?.also { codes.remove(code) } ?: throw Fail(404, "The code was not activated yet"))
            }
            else -> throw Fail(400, "Unsupported grant type $grant")
        }
    }

    companion object {
        /** Starts the server on the port given as the first argument (default 8080) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Stub OTT server at ${StubOttServer(args.firstOrNull()?.toInt() ?: 8080).start().url}")
        }
    }
}
