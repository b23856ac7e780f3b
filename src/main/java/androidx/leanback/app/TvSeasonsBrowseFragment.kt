/*
 * Browse screen for one series. The headers list its seasons, and the main fragment registry
 * builds a TvSeasonItemsFragment for the selected season row. The series id travels in the
 * arguments bundle set by newInstance. onCreate reads it, fetches the series' collection items
 * once, and fills the seasons adapter with one header row per season.
 */
package androidx.leanback.app

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.details.series.TvSeasonsBrowseHeadersFragment
import tv.vhx.tv.details.series.row.SeasonsBrowseHeaderRow
import tv.vhx.tv.details.series.row.SeriesRow
import tv.vhx.ui.item.ItemContext

/** The seasons of a series as headers, each opening its episodes in a [TvSeasonItemsFragment]. */
class TvSeasonsBrowseFragment : BrowseSupportFragment() {

    internal val seasonsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = false
        adapter = seasonsAdapter
        // Rows of type SeasonsBrowseHeaderRow are mapped through SeasonFragmentFactory, which
        // casts the row back to that type.
        mainFragmentRegistry.registerFragment(SeasonsBrowseHeaderRow::class.java, SeasonFragmentFactory)
        lifecycleScope.launch {
            // requireArguments throws if no arguments were set. A missing key yields 0L.
            val seriesId = requireArguments().getLong(ARG_SERIES_ID)
            val seasons = BrandInteractor.siteApiClient.collection(seriesId).items(1, null, true).awaitFirst().items
            // With a null diff callback, every existing row is replaced by the new list.
            seasonsAdapter.setItems(seasons.map { SeasonsBrowseHeaderRow(ItemContext(it)) }, null)
        }
    }

    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment = TvSeasonsBrowseHeadersFragment()

    private object SeasonFragmentFactory : FragmentFactory<Fragment>() {
        override fun createFragment(row: Any?): Fragment = TvSeasonItemsFragment.newInstance((row as SeasonsBrowseHeaderRow).itemContext)
    }

    companion object {
        private const val ARG_SERIES_ID = "arg_series_id"

        fun newInstance(seriesRow: SeriesRow) = TvSeasonsBrowseFragment().apply {
            arguments = bundleOf(ARG_SERIES_ID to seriesRow.series.id)
        }
    }
}
