package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The first page of a collection's items as row items, followed by a "see more" item when there are more. */
open class CollectionItemsSource<T>(
    private val collection: Collection,
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val pageSize: Int,
    private val coroutineScope: CoroutineScope,
    private val parentFactory: (Collection) -> ContextParent?,
    private val itemMapper: (ItemContext<Item>) -> T,
    private val seeMoreFactory: (Collection) -> T,
) : ItemsSource<T> {
    private val source = RefreshableFlowSource<List<T>?>(null)
    private var job: Job? = null

    val currentValue: List<T>?
        get() = source.value

    override val flow: Flow<List<T>> = source.flow.filterNotNull()

    init {
        load()
    }

    override fun load() {
        job?.cancel()
        job = coroutineScope.launch {
            siteApiClient.collection(collection.id).items(pageSize = pageSize).asFlow().collect { page ->
                val items = page.items.mapIndexed { index, item ->
                    itemMapper(ItemContext(item, parentFactory(collection)?.copy(index, page.pagination.count)))
                }
                source.value = if (page.pagination.hasNextPage) items + seeMoreFactory(collection) else items
            }
        }
    }
}
