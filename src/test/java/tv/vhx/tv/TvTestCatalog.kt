package tv.vhx.tv

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import java.io.File
import java.nio.file.Files

/** A stub server on the catalog plus 50 categories and a 60-video playlist (260), so both span two pages. */
fun bigCatalogServer(): StubOttServer = catalogServer { root ->
    (1..50).forEach {
        root.getAsJsonArray("categories").add(JsonParser.parseString("""{"id": ${500 + it}, "title": "Extra $it", "children": [240]}"""))
    }
    val videoIds = root.getAsJsonArray("videos").map { it.asJsonObject["id"].asLong }.take(12)
    val playlist = """{"id": 260, "type": "playlist", "title": "Marathon", "children": ${(1..5).flatMap { videoIds }}}"""
    root.getAsJsonArray("collections").add(JsonParser.parseString(playlist))
}

/** A stub server on the data file's catalog as [edit] changes it. */
fun catalogServer(edit: (JsonObject) -> Unit): StubOttServer {
    val root = JsonParser.parseString(File("stubs/data/catalog.json").readText()).asJsonObject.also(edit)
    val dir = Files.createTempDirectory("catalog").toFile()
    File(dir, "catalog.json").writeText(root.toString())
    return StubOttServer(dataDir = dir).start()
}

/** Runs the main looper until [condition] holds (30 s at most). */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
