package tv.vhx.util

import java.text.DateFormat
import java.util.Date

/** Formats the dates that the app shows (pre-order releases, scheduled live events). */
object DateUtils {

    fun getPreOrderFormattedTime(date: Date): String = getFormattedDateTime(date, false)

    fun getLiveEventScheduledFormattedTime(date: Date): String = getFormattedDateTime(date, true)

    fun getFormattedDateTime(date: Date, withTime: Boolean): String =
        if (withTime) {
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date)
        } else {
            DateFormat.getDateInstance(DateFormat.LONG).format(date)
        }
}
