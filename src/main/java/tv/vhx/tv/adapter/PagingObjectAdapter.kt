/*
 * Exposes Paging 3 data as a Leanback ObjectAdapter. An AsyncPagingDataDiffer holds the paged
 * list, and submitData feeds it. Each change the differ computes is forwarded through
 * ObjectAdapterListUpdateCallback as a notifyItem call, so bound rows update as pages load. size
 * and get read straight from the differ, and the refresh load state is mapped into NetworkState
 * LiveData for the UI.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SinglePresenterSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.flow.Flow
import tv.vhx.util.NetworkState

class PagingObjectAdapter<T : Any> : ObjectAdapter {

    private val differ: AsyncPagingDataDiffer<T>

    val networkState: LiveData<NetworkState>

    /**
     * The other two constructors delegate here, so the differ and networkState are set before
     * presenterSelector is assigned. Without a callback, EmptyDiffItemCallback makes every update
     * look like a full change.
     */
    constructor(diffCallback: DiffUtil.ItemCallback<T> = EmptyDiffItemCallback()) : super() {
        differ = AsyncPagingDataDiffer(
            diffCallback = diffCallback,
            updateCallback = ObjectAdapterListUpdateCallback()
        )
        // Only the source refresh state is watched, so loads that append or prepend pages never
        // switch the state to LOADING or error. A failed refresh passes its message and throwable
        // into NetworkState.error.
        networkState = differ.loadStateFlow.asLiveData().map { loadStates ->
            when (val refreshState = loadStates.source.refresh) {
                is LoadState.Loading -> NetworkState.LOADING
                is LoadState.NotLoading -> NetworkState.LOADED
                is LoadState.Error -> NetworkState.error(
                    refreshState.error.message,
                    refreshState.error
                )
            }
        }
    }

    constructor(presenterSelector: PresenterSelector, diffCallback: DiffUtil.ItemCallback<T> = EmptyDiffItemCallback()) : this(
        diffCallback = diffCallback
    ) {
        this.presenterSelector = presenterSelector
    }

    constructor(presenter: Presenter, diffCallback: DiffUtil.ItemCallback<T> = EmptyDiffItemCallback()) : this(
        presenterSelector = SinglePresenterSelector(presenter),
        diffCallback = diffCallback
    )

    /**
     * Returns the loaded items of the current snapshot, leaving out positions that are not yet
     * loaded.
     */
    fun getItems(): List<T> = differ.snapshot().items

    val loadStateFlow: Flow<CombinedLoadStates>
        get() = differ.loadStateFlow

    fun getOnPagesUpdatedFlow(): Flow<Unit> {
        return differ.onPagesUpdatedFlow
    }

    /**
     * Treats every item as distinct, so each update is applied as a full change.
     */
    private class EmptyDiffItemCallback<T : Any> : DiffUtil.ItemCallback<T>() {

        override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = false

        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = false
    }

    inner class ObjectAdapterListUpdateCallback : ListUpdateCallback {

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            notifyItemRangeChanged(position, count, payload)
        }
    }

    override fun size(): Int {
        return differ.itemCount
    }

    /**
     * Reading through the differ also tells Paging which position is being accessed, and that is
     * what triggers loading of further pages.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(position: Int): T {
        return differ.getItem(position) as T
    }

    suspend fun submitData(pagingData: PagingData<T>) {
        differ.submitData(pagingData)
    }

    fun refresh() {
        differ.refresh()
    }
}
