/*
 * The library page inside the TV home browse fragment. It hosts a RowsSupportFragment on an array
 * adapter, plus an empty-state view inflated into the container. It observes the activity-scoped
 * TvLibraryViewModel: each emission hides the loading overlay, shows the empty state when there
 * are no rows, and replaces every row. refresh runs on view creation and again in onReturn.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.FragmentTvLibraryBinding
import tv.vhx.databinding.FragmentTvLibraryEmtpyBinding
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.ItemsRowPresenter
import tv.vhx.ui.item.ItemContext

/** The library page of the TV home: a row for each of the [TvLibraryViewModel]'s lists, or an empty state. */
class TvLibraryFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val viewModel: TvLibraryViewModel by activityViewModels()
    /**
     * Lets BrowseSupportFragment host this plain Fragment as one of its pages.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    /**
     * Kept on the fragment; each rows emission replaces its whole contents.
     */
    private val rowsAdapter = ArrayObjectAdapter(ItemsRowPresenter.getInstance())

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTvLibraryBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentTvLibraryBinding.bind(view)
        // Attached to the container at once but hidden until the first emission shows whether the
        // library is empty.
        val empty = FragmentTvLibraryEmtpyBinding.inflate(layoutInflater, binding.libraryContainer, true)
        empty.emptyLibraryTitle.setText(R.string.library_my_list_empty_state_message_text)
        empty.root.isVisible = false
        // replace ensures a recreated view swaps in a new rows fragment instead of adding a second
        // one.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, RowsSupportFragment().apply {
                adapter = rowsAdapter
                onItemViewClickedListener = object : OnCardItemViewClickedListener() {
                    override val itemRouter = ItemRouter(Screen.BROWSE)
                    override val navigationController get() = activity as? NavigationController
                }
            })
            .commit()
        // The loading overlay stays until the first emission. An empty list shows the empty state
        // and also clears the adapter.
        viewModel.rows.observe(viewLifecycleOwner) { rows ->
            binding.loadingOverlay.root.isVisible = false
            empty.root.isVisible = rows.isEmpty()
            rowsAdapter.setItems(rows.map(::listRowOf), null)
        }
        // Called after observe, so the refreshed rows reach the observer.
        viewModel.refresh()
    }

    /** Back on the library from another screen: its lists may have changed. */
    fun onReturn() = viewModel.refresh()

    /**
     * Example: 10 items with a total of 12 give 10 cards plus view all, while a total of 10 gives
     * no view-all card. The header id is the collection's id.
     */
    private fun listRowOf(row: TvLibraryViewModel.Row): ListRow {
        val cards = row.items.map { CardPresenter.CardItem.Item(ItemContext(it)) } +
            listOfNotNull(CardPresenter.CardItem.ViewAll.Parent(row.collection).takeIf { row.total > row.items.size })
        val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(cards) }
        return ListRow(HeaderItem(row.collection.id, row.collection.title), adapter)
    }
}
