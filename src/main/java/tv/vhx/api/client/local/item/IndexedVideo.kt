package tv.vhx.api.client.local.item

import androidx.room.Embedded
import tv.vhx.api.models.video.Video

/** A video with its place among a parent's items. */
class IndexedVideo(@Embedded var video: Video, var index: Int)
