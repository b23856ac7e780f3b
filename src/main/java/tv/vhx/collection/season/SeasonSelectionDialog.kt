/*
 * Pages the children of the series collection into a list of season options. Each option is marked
 * selected when its id matches the argument. A tap sets the fragment result with that season's id
 * and dismisses the dialog. Both ids live in the arguments set by from, so they survive
 * recreation.
 */
package tv.vhx.collection.season

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.databinding.DialogSeasonChooserBinding
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory

/** Lists the seasons of a series, the selected one ticked; the chosen season id goes back as the fragment result. */
class SeasonSelectionDialog : DialogFragment() {

    /**
     * Read from the arguments on each access; getLong gives 0 when the key is missing.
     */
    private val seriesId: Long get() = requireArguments().getLong(SERIES_ID)
    private val selectedSeasonId: Long get() = requireArguments().getLong(SELECTED_SEASON_ID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogSeasonChooserBinding.inflate(inflater, container, false)
        // A tap posts the chosen id under SEASON_SELECTED_ID in the RESULT_KEY result, then closes
        // the dialog.
        val adapter = SeasonOptionsAdapter { seasonOption ->
            setFragmentResult(RESULT_KEY, bundleOf(SEASON_SELECTED_ID to seasonOption.id))
            dismiss()
        }
        binding.list.layoutManager = LinearLayoutManager(inflater.context)
        binding.list.adapter = adapter
        // Each page asks for PAGE_SIZE (50) items. A missing title shows as empty. With
        // selectedSeasonId 12, only the option whose id is 12 is ticked.
        val seasons = Pager(PagingConfig(pageSize = PAGE_SIZE)) {
            // The pager calls this for each new paging source it needs, such as after an
            // invalidation.
            ItemsPagingSourceFactory(ItemsPagingSourceFactory.ContentType.Collection(seriesId)).create()
        }.flow.map { pagingData ->
            pagingData.map { SeasonOption(it.id, it.title.orEmpty(), it.id == selectedSeasonId) }
        }
        // submitData suspends while its data is in use, so collectLatest cancels the older
        // generation's submission when a newer one arrives.
        lifecycleScope.launch { seasons.collectLatest(adapter::submitData) }
        return binding.root
    }

    data class SeasonOption(val id: Long, val title: String, val selected: Boolean)

    companion object {
        private const val SERIES_ID = "SeasonSelectionDialog.Series.Id"
        private const val SELECTED_SEASON_ID = "SeasonSelectionDialog.SelectedSeason.Id"
        private const val RESULT_KEY = "SeasonSelectionDialog.Result"
        private const val SEASON_SELECTED_ID = "SeasonSelectionDialog.SeasonSelected.Id"
        private const val PAGE_SIZE = 50

        fun from(seriesId: Long, selectedSeasonId: Long) = SeasonSelectionDialog().apply {
            arguments = bundleOf(SERIES_ID to seriesId, SELECTED_SEASON_ID to selectedSeasonId)
        }
    }
}
