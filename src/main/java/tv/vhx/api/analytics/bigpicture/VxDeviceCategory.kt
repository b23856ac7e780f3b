package tv.vhx.api.analytics.bigpicture

/** Device category of the BigPicture global attributes. */
enum class VxDeviceCategory(val value: String) {
    Mobile("mobile"),
    Tv("tv")
}
