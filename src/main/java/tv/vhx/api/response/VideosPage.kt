/*
 * Page of Video items mapped from the "videos" key; pagination is mapped by ItemsPage.
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.video.Video

class VideosPage(
    @SerializedName("videos")
    override val items: List<Video>,
    pagination: Pagination
) : ItemsPage<Video>(pagination)
