/*
 * Stores recent queries as one newline-joined string in private shared preferences and reads them
 * back by splitting on newlines.
 */
package tv.vhx.search

import android.content.Context
import tv.vhx.VHXApplication

/** The user's recent search queries, newest first, kept on the device. */
object RecentSearch {
    private const val KEY = "recent_searches"

    private val preferences get() = VHXApplication.context.getSharedPreferences("tv.vhx.search", Context.MODE_PRIVATE)

    /**
     * Empty parts are dropped, so a missing or empty value gives an empty list.
     */
    fun getRecentSearches(): List<String> = preferences.getString(KEY, null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Moves the query to the front: with [b, a] stored, adding a gives [a, b].
     */
    fun addRecentSearch(query: String) = save(listOf(query) + getRecentSearches().minus(query))

    fun deleteRecentSearch(query: String) = save(getRecentSearches().minus(query))

    private fun save(queries: List<String>) = preferences.edit().putString(KEY, queries.joinToString("\n")).apply()
}
