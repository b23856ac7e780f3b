package tv.vhx.util.download.provider

import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.OttStreamProvider

/** Gives the stream to download a video from. */
class DownloadStreamProvider(private val videoId: Long) {
    fun getStream(): OttStream = OttStreamProvider(videoId).stream
}
