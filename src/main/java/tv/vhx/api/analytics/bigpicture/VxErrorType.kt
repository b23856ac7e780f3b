package tv.vhx.api.analytics.bigpicture

/** Error kinds of the BigPicture "Error Occurred" event. */
enum class VxErrorType(val value: String) {
    Api("api"),
    Media("media"),
    Network("network")
}
