/*
 * Watches the device's physical angle while the system auto-rotate setting is on. When the user
 * turns the device to match the orientation the player locked the activity to, it hands rotation
 * back by requesting SCREEN_ORIENTATION_USER. The Callback both reports the activity's requested
 * orientation and applies new ones. onResume starts the listening, and onPause or disable stops
 * it.
 */
package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener
import tv.vhx.util.Device

/** Gives the rotation back to the user once the device is turned the way the player forced the screen. */
class OrientationManager(context: Context, private val callback: Callback) {

    interface Callback {
        val requestedOrientation: Int?
        fun setOrientation(orientation: Int)
    }

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) return
            // The bands leave gaps around the diagonals: 90 or 270 degrees count as landscape and
            // 10 or 350 as portrait, but 45 is neither, so a half-way tilt keeps the lock.
            val isLandscape = degrees in 60..120 || degrees in 240..300
            val isPortrait = degrees < 30 || degrees > 330
            // A null orientation, or any orientation other than the two below, leaves the lock
            // alone.
            when (callback.requestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> if (isLandscape) callback.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> if (isPortrait) callback.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            }
        }
    }

    fun onResume(context: Context) {
        // A missing setting reads as 0, so listening starts only when the user has auto-rotate
        // turned on.
        val autoRotate = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        if (autoRotate && listener.canDetectOrientation()) listener.enable()
    }

    fun onPause(context: Context) = listener.disable()

    fun disable() = listener.disable()

    /**
     * Tablets return to free rotation, and phones return to a portrait lock.
     */
    fun undoOrientationChanges() =
        callback.setOrientation(if (Device.isTablet) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
}
