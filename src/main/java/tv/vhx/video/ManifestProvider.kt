package tv.vhx.video

/** Names the playback extras that carry the video a cast manifest is built for. */
object ManifestProvider {
    const val OTT_VIDEO_EXTRA = "ott_video_extra"
}
