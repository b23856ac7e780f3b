/*
 * Bundles a video's title, description, thumbnail URL and remaining time, filled in directly or
 * from an OttVideo.
 */
package tv.vhx.video.player

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.descriptionTextOf

data class ContinuousPopupInfo(
        val title: String?,
        val description: String?,
        val thumbnailURL: String?,
        val remainingTime: Int = 0
) {
    /**
     * remainingTime stays 0, and thumbnailURL is null if the thumbnails or their 16:9 set are
     * missing.
     */
    constructor(video: OttVideo) : this(
            title = video.title,
            description = descriptionTextOf(video),
            thumbnailURL = video.thumbnails?.aspectRatio16by9?.small
    )
}
