/*
 * Words a span in whole counts of the largest unit that fits, truncating, with the English unit
 * names written in the code.
 */
package tv.vhx.util.time

import java.util.concurrent.TimeUnit

/** Words a time span by its largest unit ("3 hours"). */
object ReadableRelativeTimeSpan {
    fun fromMilliseconds(millis: Long): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        // Months are taken as 30 days and years as 365. So 50 days (72000 minutes) gives "1
        // month", and anything under a minute gives "0 minutes".
        val (count, unit) = when {
            minutes < 60 -> minutes to "minute"
            minutes < 60 * 24 -> minutes / 60 to "hour"
            minutes < 60 * 24 * 30 -> minutes / (60 * 24) to "day"
            minutes < 60 * 24 * 365 -> minutes / (60 * 24 * 30) to "month"
            else -> minutes / (60 * 24 * 365) to "year"
        }
        return "$count $unit" + if (count == 1L) "" else "s"
    }
}
