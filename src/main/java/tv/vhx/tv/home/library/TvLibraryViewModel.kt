/*
 * Builds the library's rows on a background thread. Each of three paging sources is asked once for
 * a first page of up to 50 items, and each non-empty page becomes a Row titled by a Collection
 * whose negative id marks the list. A list that fails to load or comes back empty is dropped, so
 * rows holds zero to three entries, always in the order My List, Continue watching, Purchases.
 */
package tv.vhx.tv.home.library

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.data.ContinueWatchingItemsPagingSource
import tv.vhx.tv.data.MyListItemsPagingSource
import tv.vhx.tv.data.UserProductsPagingSource

/** The library's rows (My List -2, Continue watching -1, Purchases -3): the first page of each list that has items. */
class TvLibraryViewModel : ViewModel() {

    /**
     * items is only the loaded first page, while total is the source's count read after that load,
     * not items.size.
     */
    class Row(val collection: Collection, val items: List<Item>, val total: Int)

    val rows = MutableLiveData<List<Row>>()

    fun refresh() {
        /**
         * Each call starts a new coroutine and leaves earlier ones running, so whichever finishes
         * last sets rows.
         */
        viewModelScope.launch {
            rows.value = withContext(Dispatchers.IO) {
                listOf(
                    Triple(-2L, R.string.general_section_my_list_text, MyListItemsPagingSource()),
                    Triple(-1L, R.string.general_section_resume_watching_text, ContinueWatchingItemsPagingSource()),
                    Triple(-3L, R.string.library_tabs_purchases_title_text, UserProductsPagingSource()),
                ).mapNotNull { (id, title, source) ->
                    val page = source.load(PagingSource.LoadParams.Refresh(null, 50, false)) as? PagingSource.LoadResult.Page
                    val collection = Collection().apply {
                        this.id = id
                        this.title = VHXApplication.getString(title)
                    }
                    page?.data?.takeIf { it.isNotEmpty() }?.let { Row(collection, it, source.count.value) }
                }
            }
        }
    }
}
