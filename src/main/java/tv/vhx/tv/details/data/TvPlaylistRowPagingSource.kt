/*
 * A paging source that emits a single PlaylistRow for the given playlist context. It makes no
 * request of its own.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.details.playlist.row.PlaylistRow
import tv.vhx.ui.item.ItemContext

/** The single row of a playlist: the grid of its items. */
class TvPlaylistRowPagingSource(private val playlistContext: ItemContext<Collection>) : PagingSource<Int, Row>() {

    /**
     * There is no refresh key, so a refresh builds the same single row again.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    /**
     * There are no previous or next keys, so paging stops after this one row, and the load never
     * returns an error.
     */
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = LoadResult.Page(listOf(PlaylistRow(playlistContext)), null, null)
}
