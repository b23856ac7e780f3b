/*
 * Models the settings that options can change: on/off values read and written through the app's
 * preferences, and a list whose entries each set the server base URL. The shared instances live in
 * the companion object, and the settings tree refers to them.
 */
package tv.vhx.tv.home.settings

import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXPreferences

/** A stored app setting that a TV settings option toggles or picks. */
sealed class Preference(val name: String) : Serializable {

    abstract class BooleanPreference(name: String) : Preference(name) {
        abstract var value: Boolean

        /**
         * Flips the current value; the settings card shows On or Off from that same value.
         */
        fun setValue() {
            value = !value
        }
    }

    class StringPreference(name: String, private val value: String) : Preference(name) {
        /**
         * Every StringPreference writes its value as the base URL, whatever its name.
         */
        fun setValue() {
            VHXApplication.preferences.baseUrl = value
        }
    }

    class ListPreference(name: String, val options: List<StringPreference>) : Preference(name) {
        /**
         * An index outside options throws IndexOutOfBoundsException.
         */
        fun select(index: Int) = options[index].setValue()
    }

    companion object {
        val continuousPlayback = object : BooleanPreference(VHXApplication.getString(R.string.settings_option_continuous_playback_text)) {
            override var value: Boolean
                get() = VHXApplication.preferences.continuousPlayback
                set(value) { VHXApplication.preferences.continuousPlayback = value }
        }
        val loopVideos = object : BooleanPreference(VHXApplication.getString(R.string.settings_option_loop_videos_text)) {
            override var value: Boolean
                get() = VHXApplication.preferences.loopVideos
                set(value) { VHXApplication.preferences.loopVideos = value }
        }
        /**
         * Its value is held only in this object and starts as false on each process start, not in
         * the app's preferences.
         */
        val forceCTAsWhiteBackground = object : BooleanPreference("Force white CTA backgrounds") {
            override var value = false
        }
        /**
         * Only one choice is listed, so 0 is the only valid index for select.
         */
        val server = ListPreference("Server", listOf(StringPreference("Production", VHXPreferences.PRODUCTION_URL)))
    }
}
