package tv.vhx.api.analytics.bigpicture

/** Device type of the BigPicture global attributes. */
enum class VxDeviceType(val value: String) {
    AndroidMobile("android_mobile"),
    AndroidTv("android_tv"),
    FireTv("fire_tv")
}
