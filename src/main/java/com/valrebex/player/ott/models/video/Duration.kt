package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** A length of time in whole seconds, as the API sends it (`{"seconds": 90}`). */
data class Duration(@SerializedName("seconds") val seconds: Long) {
    val millis: Long
        get() = seconds * 1000

    val hours: Long
        get() = seconds / 3600

    companion object {
        @JvmField
        val UNKNOWN = Duration(0)

        fun fromSeconds(seconds: Long) = Duration(seconds)
    }
}
