package tv.vhx.ui.item

/** The kind of parent whose videos play next; [value] is the API's `context_type`. */
enum class UpNextType(val value: String) {
    COLLECTION("collection"),
    PRODUCT("product")
}
