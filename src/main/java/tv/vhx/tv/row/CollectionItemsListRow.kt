/*
 * List row for a collection whose adapter is filled from collectionItemsSource.flow. onBind starts
 * collecting in the given scope, and unbind stops it.
 */
package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter

/**
 * isFirstRegularRowOnBrowse is passed through as the base row's alignOnTop flag.
 */
class CollectionItemsListRow(
    val collection: Collection,
    headerItem: HeaderItem?,
    adapter: ArrayObjectAdapter,
    val collectionItemsSource: CollectionItemsSource<CardPresenter.CardItem>,
    isFirstRegularRowOnBrowse: Boolean = false
) : ItemsListRow(collection.id, headerItem, adapter, isFirstRegularRowOnBrowse) {

    var job: Job? = null

    fun onBind(scope: CoroutineScope?) {
         // Cancelling first keeps repeated binds from leaving two collectors writing into one
         // adapter.
         job?.cancel()
         // A null scope leaves job null, and nothing is collected.
         job = scope?.launch {
            // An ItemsRowAdapter receives items through its own setItems. Any other adapter is
            // replaced wholesale through setItems with no diff callback.
            collectionItemsSource.flow.collectLatest {
                (adapter as? ItemsRowAdapter)?.setItems(it) ?: run {
                    adapter.setItems(it, null)
                }
            }
        }
    }

    fun unbind() {
        job?.cancel()
        job = null
    }
}
