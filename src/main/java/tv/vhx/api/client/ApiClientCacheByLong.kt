/*
 * Backs the cache with a LongSparseArray that starts at the cache limit's capacity.
 */
package tv.vhx.api.client

import android.util.LongSparseArray

class ApiClientCacheByLong<T> : AbstractApiClientCache<Long, T>() {

    private val apiCache = LongSparseArray<T>(DEFAULT_CACHE_SIZE)

    override fun currentSize(): Int = apiCache.size()
    /**
     * Keys are kept sorted, so index 0 holds the smallest id.
     */
    override fun removeMostRecent() = apiCache.removeAt(0)
    override fun insert(id: Long, apiClient: T) = apiCache.put(id, apiClient)
    override fun retrieve(id: Long): T? = apiCache.get(id)
}
