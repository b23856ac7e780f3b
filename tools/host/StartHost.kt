// The host of `tools/start`: runs one program of the app under Robolectric as a device would (VHXApplication,
// then the launcher activity of the manifest) against the stub server, driven by commands on standard input.
// Not a test (surefire skips it): `tools/start` runs it through JUnit's runner. No app logic here.
package host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.FocusFinder
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import net.measurementlab.ndt7.android.NDTTest
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXPreferences
import zendesk.core.Zendesk
import zendesk.support.Support
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
class StartHost {
    private val tv = System.getProperty("start.program") == "tv"
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toasts = 0
    private var background = false
    private val top get() = stack.last().get()

    @Test
    fun run() {
        val server = StubOttServer(dataDir = File(System.getProperty("start.data").orEmpty().ifEmpty { "stubs/data" })).start()
        // a device whose server setting already points at the stub: the app's preferences file holds it before the app is created
        File(RuntimeEnvironment.getTempDirectory().createIfNotExists("tv.vhx-dataDir").toFile(), "shared_prefs/${VHXPreferences.FILE_NAME}.xml")
            .apply { parentFile.mkdirs() }.writeText("<map><string name=\"base_url\">${server.url}</string></map>")
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television-mdpi" else "w360dp-h640dp-port-hdpi")
        RuntimeEnvironment.getApplication() // VHXApplication, created now, reads the setting
        val context = VHXApplication.context
        // the content providers of the manifest, which a device installs as the app starts (Robolectric leaves them out)
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        NDTTest.serverUrl = "${server.url}speedtest/download"
        Zendesk.init(context, server.url, context.getString(R.string.zendesk_app_id), context.getString(R.string.zendesk_oauth_client_id))
        Support.init(Zendesk)
        // a device on a working (validated) Wi-Fi network
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        println("stub server: ${server.url}")
        val launch = System.getProperty("start.activity").orEmpty().ifEmpty { null }
            ?.let { Intent(Intent.ACTION_MAIN).setClassName(context.packageName, it) }
            ?.apply { System.getProperty("start.uri").orEmpty().ifEmpty { null }?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }
            ?: System.getProperty("start.uri").orEmpty().ifEmpty { null }
                ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(context.packageName) }
            ?: with(context.packageManager) {
                if (tv) getLeanbackLaunchIntentForPackage(context.packageName) else getLaunchIntentForPackage(context.packageName)
            } ?: error("no ${if (tv) "LEANBACK_LAUNCHER" else "LAUNCHER"} activity in the manifest")
        System.getProperty("start.extras").orEmpty().split(",").filter { "=" in it }.forEach { extra ->
            val (key, value) = extra.split("=", limit = 2)
            when {
                value == "true" || value == "false" -> launch.putExtra(key, value.toBoolean())
                value.toLongOrNull() != null -> launch.putExtra(key, value.toLong())
                else -> launch.putExtra(key, value)
            }
        }
        start(launch)
        settle()
        show("start")
        generateSequence { readLine() }.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val (command, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (command == "quit") return finish(server)
            if (background && command != "wait") stack.last().restart().resume().also { background = false }
            runCatching { perform(command, arg) }.onFailure { println("! $line: $it") }
            settle(if (command == "wait") (arg.toDoubleOrNull() ?: 1.0) else 1.0)
            if (stack.isEmpty()) return finish(server).also { println("the program has finished") }
            show(line)
        }
        finish(server)
    }

    private fun perform(command: String, arg: String) {
        when (command) {
            "up" -> key(KeyEvent.KEYCODE_DPAD_UP)
            "down" -> key(KeyEvent.KEYCODE_DPAD_DOWN)
            "left" -> key(KeyEvent.KEYCODE_DPAD_LEFT)
            "right" -> key(KeyEvent.KEYCODE_DPAD_RIGHT)
            "select" -> key(KeyEvent.KEYCODE_DPAD_CENTER)
            "back" -> key(KeyEvent.KEYCODE_BACK)
            "tap" -> tap(arg)
            "scroll" -> scroll(if (arg == "up") -1 else 1)
            "type" -> editText().setText(arg)
            "enter" -> editText().let { it.onEditorAction(it.imeOptions and EditorInfo.IME_MASK_ACTION) }
            "wait" -> Unit
            "home" -> stack.last().pause().stop().also { background = true }
            "shot" -> shot(File(arg))
            else -> error("unknown command (up down left right select back home tap scroll type enter wait shot quit)")
        }
    }

    private fun start(intent: Intent) {
        val info = VHXApplication.context.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != VHXApplication.context.packageName) return println("[intent] $intent ${intent.extras ?: ""}")
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) finishAll()
        @Suppress("UNCHECKED_CAST")
        val type = runCatching { Class.forName(info.name) }.getOrElse { error("${info.name} is not in the build (sources.txt)") } as Class<out Activity>
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /** Creates a service the app started (once) and hands it the start intent, as the system does. */
    private fun startService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component?.className ?: return) as Class<out Service>
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
    }

    /** Lets the main looper run [seconds] of device time while the servers and players answer in real time. */
    private fun settle(seconds: Double = 1.0) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().forEach(::start)
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList().forEach(::startService)
            while (stack.isNotEmpty() && top.isFinishing) {
                stack.removeAt(stack.lastIndex).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
            }
            // the screen turns to the orientation that the activity asks for, as a device's does
            val turn = if (stack.isEmpty()) null else when (top.requestedOrientation) {
                in LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
                in PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
                else -> null
            }?.takeIf { it != top.resources.configuration.orientation }
            if (turn != null) {
                RuntimeEnvironment.setQualifiers(if (turn == Configuration.ORIENTATION_LANDSCAPE) "+land" else "+port")
                stack.last().configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
            }
            // a frame, as a device draws one: only a view drawn since it was last invalidated asks for the next traversal
            if (stack.isNotEmpty()) windows().filter { it.width > 0 && it.height > 0 }
                .forEach { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it.window != null }

    private fun windows(): List<View> = dialogs().reversed().map { it.window!!.decorView } + top.window.decorView

    /** Dispatches a key as ViewRootImpl does: a navigation key first leaves touch mode; an unhandled arrow moves focus. */
    private fun key(code: Int) {
        val target = dialogs().lastOrNull()
        val window = windows().first()
        val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        if (window.isInTouchMode && (direction != null || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
            (window.findFocus() ?: window).requestFocusFromTouch()
            if (window.findFocus() != null) return
        }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0)
            val handled = target?.dispatchKeyEvent(event) ?: top.dispatchKeyEvent(event)
            if (!handled && direction != null && action == KeyEvent.ACTION_DOWN) {
                (window.findFocus()?.focusSearch(direction) ?: FocusFinder.getInstance().findNextFocus(window as ViewGroup, null, direction))?.requestFocus(direction)
            }
        }
    }

    private fun tap(target: String, waited: Int = 0) {
        // what another thread has posted to the main thread runs before the touch (the push permission's request, after
        // its coroutine's delay, would otherwise cancel the touch's click: startActivityForResult cancels pending input)
        shadowOf(Looper.getMainLooper()).idle()
        val id = target.removePrefix("@id/").takeIf { target.startsWith("@id/") }
            ?.let { VHXApplication.context.resources.getIdentifier(it, "id", VHXApplication.context.packageName) }
        val views = windows().flatMap { visible(it) }
        val matches = if (id != null) views.filter { it.id == id } else
            views.filterIsInstance<TextView>().let { all ->
                fun List<TextView>.showing() = filter { it.text.toString().trim() == target }.ifEmpty { filter { it.text.contains(target, true) } }
                // a text field's text is what was typed: it is matched only when no other view shows the text
                all.filter { it !is EditText }.showing().ifEmpty { all.filterIsInstance<EditText>().showing() }
            }.ifEmpty { views.filter { it.contentDescription?.toString() == target } }
        fun View.clickable(): View = if (!isClickable && parent is View && parent !is AdapterView<*>) (parent as View).clickable() else this
        // the first match that a touch on its middle reaches, as a screen laid over it (a gate) takes the touches
        val window = windows().first()
        val reached = matches.firstOrNull { match -> Rect().also(match::getGlobalVisibleRect).let { hit(window, it.centerX(), it.centerY()) === match.clickable() } }
        // a screen over its own window that covers every match (a gate still closing while the sign-in's calls end):
        // a person waits for it to go, here 3 s of device time at most, before touching what covers it
        if (reached == null && waited < 30 && matches.any { it.rootView === window }) return settle(0.1).also { tap(target, waited + 1) }
        val view = reached ?: matches.firstOrNull() ?: error("no visible view shows $target")
        if (!view.clickable().isEnabled) return println("[tap] $target is not enabled")
        // a touch, down then up, on its middle, sent to the top window: what it reaches is the framework's to decide
        val at = Rect().also(view::getGlobalVisibleRect)
        // a touched text field takes the focus, also where the theme leaves it unfocusable in touch mode (TV)
        (hit(view.rootView, at.centerX(), at.centerY()) as? EditText)?.requestFocusFromTouch()
        // on a view beneath a dialog, the touch lands outside the dialog, which takes it (a cancelable one closes)
        val (x, y) = if (view.rootView === window) at.exactCenterX() to at.exactCenterY() else -window.width.toFloat() to -window.height.toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            MotionEvent.obtain(now, now, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
                .also { window.dispatchTouchEvent(it) }.recycle()
        }
    }

    /** The clickable view a touch at ([x], [y]) reaches under [view], the last drawn child first, as ViewGroup dispatches it. */
    private fun hit(view: View, x: Int, y: Int): View? {
        val bounds = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) return null
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) hit(view.getChildAt(i), x, y)?.let { return it }
        return view.takeIf { it.isClickable }
    }

    private fun scroll(direction: Int) {
        val view = windows().flatMap { visible(it) }.filter { it.canScrollVertically(direction) }
            .maxByOrNull { it.width * it.height } ?: error("nothing to scroll")
        val by = direction * view.height * 3 / 4
        if (view is AbsListView) view.scrollListBy(by) else view.scrollBy(0, by)
    }

    private fun editText(): EditText = (windows().firstNotNullOfOrNull { it.findFocus() as? EditText }
        ?: windows().flatMap { visible(it) }.filterIsInstance<EditText>().firstOrNull()
        ?: error("no text field")).also { it.requestFocus() }

    private fun visible(root: View): List<View> {
        val rect = Rect()
        if (!root.isShown || root.width == 0 || root.height == 0 || !root.getGlobalVisibleRect(rect)) return emptyList()
        return listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())
    }

    private fun show(command: String) {
        println("--- $command: ${top.javaClass.simpleName}")
        ShadowToast.shownToastCount().takeIf { it > toasts }?.let { toasts = it; println("[toast] ${ShadowToast.getTextOfLatestToast()}") }
        windows().reversed().forEachIndexed { index, window ->
            if (index > 0) println("[dialog]")
            val focused = window.findFocus()
            visible(window).forEach { view ->
                val text = when (view) {
                    is EditText -> "[${view.text.ifEmpty { view.hint ?: "" }}]"
                    is CompoundButton -> "${view.text} (${if (view.isChecked) "on" else "off"})".trim()
                    is TextView -> view.text.toString()
                    else -> ""
                }.trim().replace(Regex("\\s*\n\\s*"), " / ")
                if (text.isEmpty()) return@forEach
                val mark = generateSequence(view) { it.parent as? View }.any { it === focused }
                println("${if (mark) ">" else " "} $text")
            }
        }
        System.out.flush()
    }

    private fun shot(file: File) {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialogs().forEach { dialog ->
            val view = dialog.window!!.decorView
            canvas.save()
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[shot] ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
    }

    private fun finishAll() {
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
    }

    private fun finish(server: StubOttServer) {
        finishAll()
        server.stop()
    }

    companion object {
        private val LANDSCAPE = setOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
        private val PORTRAIT = setOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
