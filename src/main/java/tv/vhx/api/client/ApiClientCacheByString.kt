/*
 * Backs the cache with mutableMapOf, which keeps insertion order.
 */
package tv.vhx.api.client

class ApiClientCacheByString<T> : AbstractApiClientCache<String, T>() {

    private val apiCache = mutableMapOf<String, T>()

    override fun currentSize(): Int = apiCache.size
    override fun insert(id: String, apiClient: T) { apiCache[id] = apiClient }
    override fun retrieve(id: String): T? = apiCache[id]
    /**
     * The first key is the one inserted earliest; on an empty map this does nothing.
     */
    override fun removeMostRecent() { apiCache.keys.firstOrNull()?.let { apiCache.remove(it) } }
}
