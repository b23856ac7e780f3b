package tv.vhx.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication

/** Starts the phone program as its launcher does, or with [intent]. */
fun launchHome(intent: Intent = launcherIntent()): HomeActivity = homeController(intent).get()

/** The controller of the phone program started as [launchHome] starts it; it holds the home once created again. */
fun homeController(intent: Intent = launcherIntent()) = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { homes += it }

private val homes = mutableListOf<ActivityController<HomeActivity>>()

/**
 * Closes the homes that this test started: their video pages let go of the application's player, which outlives the test,
 * so that a later test's playback is not driven by them too.
 */
fun closeHomes() {
    homes.filter { it.get().application === VHXApplication.context }.forEach { it.close() }
    homes.clear()
}

private fun launcherIntent() = VHXApplication.context.packageManager.getLaunchIntentForPackage(VHXApplication.context.packageName)!!

/** Signs the data file's viewer in, with the permissions the server gives them. */
fun signInViewer() {
    VHXApplication.preferences.privateOAuthToken = RestClient
        .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
        .blockingGet().toOAuthToken()
    AccessApiClient.updateUserPermissions().blockingGet()
}

/** Signs the data file's viewer in, then starts the phone program and opens [tab]. */
fun signedInHome(tab: HomeTabBarFragment.HomeTabBarItem): HomeActivity {
    signInViewer()
    return launchHome().also { settle(4000); it.selectTab(tab); settle(1000) }
}

/** Lets the main looper run [millis] of device time while the stub server answers. */
fun settle(millis: Long) = repeat((millis / 100).toInt()) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** The texts shown under [view], in order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the shown view under [root] showing [text], as a finger on it would. */
fun tap(root: View, text: String) {
    fun find(view: View): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var view = find(root) ?: error("$text is not shown")
    while (!view.isClickable) view = view.parent as View
    view.performClick()
}
