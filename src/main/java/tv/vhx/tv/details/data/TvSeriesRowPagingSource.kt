package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.details.series.row.SeriesRow

/** The single row of a series: its seasons and their episodes. */
class TvSeriesRowPagingSource(private val series: Collection) : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = LoadResult.Page(listOf(SeriesRow(series)), null, null)
}
