/*
 * Fetches the first page of a collection and publishes it as one list of mapped entries. Each call
 * to load cancels the previous fetch job and starts a new one in the given scope. Every page the
 * stream emits replaces the whole state list.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The first [pageSize] items of [collection], then a "view all" entry when it holds more. */
open class CollectionItemsSource<T>(
    val collection: Collection,
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val pageSize: Int,
    private val scope: CoroutineScope,
    private val itemOf: (ItemContext<Item>) -> T,
    private val viewAllOf: (Collection) -> T
) : ItemsSource<T>() {

    private var job: Job? = null

    override fun load() {
        // Cancelling first keeps an older, slower fetch from overwriting the result of a newer
        // one.
        job?.cancel()
        job = scope.launch {
            siteApiClient.collection(collection).items(1, pageSize).asFlow().collect { page ->
                val total = page.pagination.count
                val parent = ContextParent.from(collection)
                // Each item's parent is copied with its index and the total. For example, pageSize
                // 10 and count 25 give 10 entries plus view-all, while count 10 gives the 10
                // entries alone.
                state.value = page.items.mapIndexed { index, item ->
                    itemOf(ItemContext(item, parent?.copy(index, total)))
                } + listOfNotNull(viewAllOf(collection).takeIf { total > pageSize })
            }
        }
    }
}
