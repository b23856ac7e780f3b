package tv.vhx.api.analytics.bigpicture

/** Platform of the BigPicture global attributes. */
enum class VxPlatform(val value: String) {
    Android("android"),
    AndroidTv("android_tv"),
    FireTv("fire_tv")
}
