package tv.vhx.api.models.live

import android.content.Intent
import android.provider.CalendarContract
import com.valrebex.player.ott.models.video.LiveStatus
import java.text.DateFormat
import java.util.Date

/** Live state of a live video or event, with its scheduled start. */
data class LiveInfo(val status: LiveStatus?, val scheduleDate: Date?) {
    val description: String
        get() = when (status) {
            LiveStatus.STARTED -> "Live now"
            LiveStatus.ENDED -> "Ended"
            else -> scheduleDate?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }.orEmpty()
        }

    /** An intent adding the scheduled start to the calendar, or null when there is no date. */
    fun createCalendarIntent(title: String, description: String): Intent? = scheduleDate?.let {
        Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time)
    }
}
