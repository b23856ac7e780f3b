package tv.vhx.api.models.video

import androidx.room.Entity

import com.valrebex.player.core.TextTrack

/** A text track of a video kept with the offline content, with its download state. */
@Entity(tableName = "api_text_tracks", primaryKeys = ["id"])
class ApiTextTrack(
    remoteUrl: String,
    label: String,
    languageCode: String?,
    kind: Type?,
    val videoId: Long,
    id: String = remoteUrl
) : TextTrack(id, label, remoteUrl, languageCode, kind) {
    var downloadStatus: Int = 0
    var localUrl: String? = null

    constructor(textTrack: TextTrack, videoId: Long) :
        this(textTrack.remoteUrl, textTrack.label, textTrack.languageCode, textTrack.kind, videoId, textTrack.id) {
        sampleMimeType = textTrack.sampleMimeType
    }
}
