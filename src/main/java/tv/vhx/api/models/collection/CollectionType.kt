/*
 * Collection kinds; Gson maps each lowercase JSON name to its constant, and value holds the same
 * string for code that needs it.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/** Kind of a collection, as the API names it. */
enum class CollectionType(val value: String) {
    @SerializedName("series") SERIES("series"),
    @SerializedName("movie") MOVIE("movie"),
    @SerializedName("playlist") PLAYLIST("playlist"),
    @SerializedName("season") SEASON("season"),
    @SerializedName("category") CATEGORY("category"),
    @SerializedName("dynamic") DYNAMIC("dynamic"),
    @SerializedName("generic") GENERIC("generic")
}
