/*
 * A Room row and API body holding one watch position per video id, in seconds, with a millisecond
 * timestamp.
 */
package tv.vhx.api.models.video.playstate

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/** How far a video was watched, and when ([timestamp] in milliseconds). */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey
    @SerializedName("video_id") val videoId: Long,
    @SerializedName("timecode") val timeCodeInSeconds: Long = 0L,
    @SerializedName("duration") val durationInSeconds: Long = 0L,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
    @SerializedName("completed") val completed: Boolean = false
) {
    /**
     * The same value as the timecode, in seconds.
     */
    val totalSeconds: Long
        get() = timeCodeInSeconds

    /**
     * Returns a copy with the new position and duration and a fresh timestamp; the video id,
     * platform and completed flag stay as they were.
     */
    fun playStateUpdate(timeCodeInSeconds: Long, durationInSeconds: Long) = copy(
        timeCodeInSeconds = timeCodeInSeconds,
        durationInSeconds = durationInSeconds,
        timestamp = System.currentTimeMillis()
    )
}
