package tv.vhx.api.analytics.bigpicture

/** How a search query was entered. */
enum class VxQueryType(val value: String) {
    UserInput("user_input")
}
