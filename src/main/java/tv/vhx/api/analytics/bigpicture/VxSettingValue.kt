package tv.vhx.api.analytics.bigpicture

/** Setting values of the BigPicture "Setting Updated" event. */
enum class VxSettingValue(val value: String) {
    Cleared("cleared"),
    Disabled("disabled"),
    Enabled("enabled")
}
