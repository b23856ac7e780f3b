/*
 * Bounds a keyed client cache at DEFAULT_CACHE_SIZE entries: when the cache is full, put evicts
 * one entry through a subclass hook before it inserts.
 */
package tv.vhx.api.client

abstract class AbstractApiClientCache<X, T> {

    companion object {
        const val DEFAULT_CACHE_SIZE = 10
    }

    protected abstract fun currentSize(): Int

    protected abstract fun insert(id: X, apiClient: T)

    protected abstract fun retrieve(id: X): T?

    protected abstract fun removeMostRecent()

    fun put(id: X, apiClient: T): T {
        if (currentSize() == DEFAULT_CACHE_SIZE) {
            removeMostRecent()
        }

        insert(id, apiClient)
        return apiClient
    }

    /**
     * init runs only on a miss, which includes a stored null value.
     */
    fun get(id: X, init: () -> T): T = retrieve(id) ?: put(id, init())
}
