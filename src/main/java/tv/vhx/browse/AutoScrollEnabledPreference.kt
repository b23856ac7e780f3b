/*
 * Names a boolean setting, featured_auto_scroll_enabled, stored in the persistent_settings file.
 */
package tv.vhx.browse

import android.content.Context
import tv.vhx.extension.BooleanPreference

class AutoScrollEnabledPreference(context: Context) : BooleanPreference(
    context = context,
    filename = "persistent_settings",
    preferenceName = "featured_auto_scroll_enabled",
)
