package tv.vhx.extension

import android.content.Context
import androidx.core.content.edit

/** A boolean setting kept under [preferenceName] in the shared preferences file [filename]. */
open class BooleanPreference(context: Context, filename: String, private val preferenceName: String) {
    private val preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE)

    var value: Boolean
        get() = preferences.getBoolean(preferenceName, true)
        set(value) = preferences.edit { putBoolean(preferenceName, value) }
}
