package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import tv.vhx.api.client.local.OfflineContentDatabase
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.util.Branded
import tv.vhx.api.analytics.AnalyticsClient
import com.google.android.gms.cast.framework.CastContext
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.VimeoVideoPlayer
import tv.vhx.util.Device

/** The app's [Application]: holds the app-wide context, preferences and UI helpers. */
class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = VHXPreferences(this)
        uiHandler = Handler(Looper.getMainLooper())
        database = VimeoOttDatabase.create(this)
        offlineContentDatabase = OfflineContentDatabase.create(this)
        AnalyticsClient.initLibraries()
    }

    companion object {
        private const val AMAZON_INSTALLER = "com.amazon.venezia"

        lateinit var context: Context
            private set

        lateinit var preferences: VHXPreferences
            private set

        val session = Session

        lateinit var uiHandler: Handler
            private set

        lateinit var database: VimeoOttDatabase
            private set

        lateinit var offlineContentDatabase: OfflineContentDatabase
            private set
        /** The phone's player, shared by the screens that show a video; casts through [castManager]. */
        val player: VimeoVideoPlayer by lazy { VimeoVideoPlayer(context).also { it.castManager = castManager } }

        /** Null where Google Play services cannot cast. */
        val castManager: CastManager? by lazy { runCatching { CastManager(context, CastContext.getSharedInstance(context)) }.getOrNull() }

        val res: Resources
            get() = context.resources

        val versionName: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

        val version: String
            get() = versionName

        val displayVersion: String
            get() = "${Branded.appName} $versionName"

        val isUsingQaServer: Boolean
            get() = preferences.baseUrl != VHXPreferences.PRODUCTION_URL

        @Suppress("DEPRECATION")
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == AMAZON_INSTALLER

        fun getString(@StringRes resId: Int, vararg formatArgs: Any): String = if (formatArgs.isEmpty()) context.getString(resId) else context.getString(resId, *formatArgs)

        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

        fun showToast(@StringRes resId: Int) = showToast(getString(resId))

        fun showToast(message: String) {
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        fun signOut() {
            preferences.privateOAuthToken = null
            preferences.customer = null
        }

        fun restart(activity: Activity) {
            val packageManager = activity.packageManager
            val launchIntent = if (Device.isTv()) {
                packageManager.getLeanbackLaunchIntentForPackage(activity.packageName)
            } else {
                packageManager.getLaunchIntentForPackage(activity.packageName)
            }
            launchIntent?.let { activity.startActivity(Intent.makeRestartActivityTask(it.component)) }
            activity.finish()
        }
    }
}
