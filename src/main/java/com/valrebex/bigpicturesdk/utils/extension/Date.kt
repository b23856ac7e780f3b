/*
 * Helpers that return the current epoch time in milliseconds and the device's current GMT offset
 * as formatted text.
 */
package com.valrebex.bigpicturesdk.utils.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun currentTimeMillis(): Long {
    return Date().getTime()
}

internal fun currentGMTOffset(): String {
    val sdf = SimpleDateFormat("ZZZZ", Locale.getDefault())
    return sdf.format(System.currentTimeMillis())
}
