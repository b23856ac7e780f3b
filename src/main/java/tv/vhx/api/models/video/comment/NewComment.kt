/*
 * Gson-mapped model for a new video comment; the optional parent URI maps to the "comment" key.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class NewComment(
    @SerializedName("content") var content: String,
    @SerializedName("video") var videoId: Long,
    @SerializedName("comment") var parentUri: String? = null,
)
