package tv.vhx.video

/** The site refuses the video in the viewer's country. */
object GeoBlockedContentException : Exception()
