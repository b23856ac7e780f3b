package tv.vhx.api.analytics.bigpicture

/** Setting names of the BigPicture "Setting Updated" event. */
enum class VxSettingName(val value: String)
