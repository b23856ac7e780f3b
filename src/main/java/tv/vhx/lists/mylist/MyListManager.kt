/*
 * Keeps a cached set of the ids on the user's My List and answers membership, toggle, add and
 * remove through the My List API. The cache is filled by reading every page. Each completed add or
 * remove updates the cache and bumps a change counter, so a full read that overlapped a change is
 * not stored.
 */
package tv.vhx.lists.mylist

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/** The user's My List, shown as collection -2, with the ids of its items kept to answer [isOnMyList]. */
class MyListManager(private val myListApi: VimeoOTTApiClient.MyListApiClient) {
    private var itemIds: MutableSet<Long>? = null
    @Volatile private var changes = 0 // a list read before an add or remove ends is not kept

    /**
     * Builds the My List collection locally with id -2 and a localized title; no request is made.
     */
    fun getAsyncCollection(): Single<Collection> = Single.fromCallable {
        Collection().apply {
            id = -2L
            title = VHXApplication.getString(R.string.general_section_my_list_text)
        }
    }

    /**
     * defer reads the counter at subscription time. For example, a read starts at 3 and an add
     * completes, making 4; the finished read is still returned but not cached.
     */
    fun refresh(): Single<Set<Long>> = Single.defer {
        val changesBefore = changes
        idsFrom(1).map { ids -> ids.toMutableSet().also { if (changes == changesBefore) itemIds = it } }
    }

    private fun idsFrom(page: Int): Single<List<Long>> = myListApi.items(page).flatMap { listPage ->
        val ids = listPage.items.map { it.id }
        // Pages are fetched one after another until hasNextPage is false, and later pages are
        // appended after earlier ones.
        if (listPage.pagination.hasNextPage) idsFrom(page + 1).map { ids + it } else Single.just(ids)
    }

    /**
     * With no cache yet, the first check triggers a full refresh.
     */
    fun isOnMyList(item: Item): Single<Boolean> = (itemIds?.let { Single.just<Set<Long>>(it) } ?: refresh()).map { item.id in it }

    /**
     * Emits the new state. An item already on the list is removed and false is emitted; otherwise
     * it is added and true is emitted.
     */
    fun toggle(item: Item): Single<Boolean> = isOnMyList(item).flatMap { isOn ->
        (if (isOn) remove(item) else add(item)).toSingleDefault(!isOn)
    }

    fun addToWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable = add(itemContext.item)

    fun removeFromWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable = remove(itemContext.item)

    /**
     * With no cache yet, only the counter changes, and the next check loads the list from the
     * server.
     */
    private fun add(item: Item): Completable = myListApi.add(paramsOf(item)).doOnComplete { changes++; itemIds?.add(item.id) }

    private fun remove(item: Item): Completable = myListApi.remove(paramsOf(item)).doOnComplete { changes++; itemIds?.remove(item.id) }

    /**
     * Any item that is not a collection, live event or product is sent as a video.
     */
    private fun paramsOf(item: Item): HashMap<String, String> = hashMapOf(
        "item_id" to item.id.toString(),
        "entity_type" to when (item) {
            is Collection -> "collection"
            is LiveEvent -> "live_event"
            is OTTProduct -> "product"
            else -> "video"
        }
    )
}
