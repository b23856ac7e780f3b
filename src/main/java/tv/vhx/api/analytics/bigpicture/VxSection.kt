package tv.vhx.api.analytics.bigpicture

/** Sections of the search and library screens. */
enum class VxSection(val value: String) {
    Collection("collection"),
    Video("video")
}
