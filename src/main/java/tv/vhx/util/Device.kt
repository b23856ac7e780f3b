/*
 * Answers device questions from the application's current resources on every read, because each
 * property is a getter that reads the configuration or display metrics again rather than caching
 * them. The device type is decided in order. A television UI mode wins. Otherwise a smallest width
 * of at least 600dp makes a tablet, and anything else is a phone. The tablet, phone, TV and mobile
 * checks all derive from that one decision.
 */
package tv.vhx.util

import android.content.res.Configuration
import android.util.TypedValue
import tv.vhx.VHXApplication

/** The kind of device the app runs on and its screen, read from the current configuration. */
object Device {

    private const val TABLET_MIN_WIDTH_DP = 600
    private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"

    enum class Type(val key: String) { PHONE("phone"), TABLET("tablet"), TV("tv") }

    private val configuration: Configuration
        get() = VHXApplication.res.configuration

    val type: Type
        get() = when {
            // The mask keeps only the UI mode type bits and drops the night-mode bits, so a TV in
            // night mode still matches.
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
            configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP -> Type.TABLET
            else -> Type.PHONE
        }

    /**
     * The property's default getter would have the JVM signature isTablet(), which clashes with
     * the function below; the renamed getter lets both exist, and isFireTv does the same.
     */
    @get:JvmName("isTabletDevice")
    val isTablet: Boolean
        get() = type == Type.TABLET

    fun isTablet() = isTablet

    fun isPhone() = type == Type.PHONE

    fun isTv() = type == Type.TV

    fun isMobile() = type != Type.TV

    @get:JvmName("isFireTvDevice")
    val isFireTv: Boolean
        get() = VHXApplication.context.packageManager.hasSystemFeature(FIRE_TV_FEATURE)

    fun isFireTv() = isFireTv

    val orientation: Int
        get() = configuration.orientation

    val smallerScreenDimension: Int
        get() = VHXApplication.res.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    val largerScreenDimension: Int
        get() = VHXApplication.res.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            VHXApplication.context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)
            // Converts the theme's complex dimension value to whole pixels at the current density.
            return TypedValue.complexToDimensionPixelSize(value.data, VHXApplication.res.displayMetrics)
        }
}
