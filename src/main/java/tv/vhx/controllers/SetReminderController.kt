/*
 * Opens the calendar app to set a reminder for a live item. The calendar entry's description names
 * the app and includes the item's page URL.
 */
package tv.vhx.controllers

import android.content.Context
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

class SetReminderController(val context: Context) {

    fun forItem(itemContext: ItemContext<*>) {

        val description = context.getString(R.string.general_live_calendar_event_description_text,
            Branded.appName, itemContext.item.pageUrl.orEmpty())

        // Only OttVideo and LiveEvent items yield live info; for any other type, nothing is
        // started.
        val liveInfo = when (val item = itemContext.item) {
            is OttVideo -> item.getLiveInfo()
            is LiveEvent -> item.getLiveInfo()
            else -> null
        }

        liveInfo?.createCalendarIntent(itemContext.item.title.orEmpty(), description)?.let {
            context.startActivity(it)
        }
    }
}
