package tv.vhx.api.models.video

import androidx.room.Entity
import com.google.gson.annotations.SerializedName

/** A file of a video (one quality and format) and its URL. */
@Entity(tableName = "video_files", primaryKeys = ["url"])
data class VideoFile(
    @SerializedName("quality") val quality: String?,
    @SerializedName("format") val format: String?,
    @SerializedName("url") val url: String
)
