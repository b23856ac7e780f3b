/*
 * A Gson model of a video comment; its author, links and self link are nested types that mirror
 * the JSON objects.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail
import java.util.Date

/** A comment on a video. */
data class Comment(
    @SerializedName("id") val id: Long,
    @SerializedName("content") val content: String,
    @SerializedName("user_name") val userName: String?,
    @SerializedName("replies_count") val numberOfReplies: Int,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("avatar") val avatar: Thumbnail?,
    @SerializedName("_links") val links: Links,
    @SerializedName("author") val author: Author,
    @SerializedName("deleted") val wasDeleted: Boolean
) {
    /**
     * The author id can be null.
     */
    data class Author(@SerializedName("id") val id: String?)

    /**
     * The comment's _links object; only self is read.
     */
    data class Links(@SerializedName("self") val self: Link)

    /**
     * The URL of the link; it can be null.
     */
    data class Link(@SerializedName("href") val href: String?)
}
