/*
 * Shows one season's episode cards as a Leanback vertical grid that a browse screen hosts through
 * its main fragment adapter. onCreate sets the grid presenter, the paging adapter, click routing
 * and the exit fade. onCreateView wraps the grid in a fading-edge layout and fades it in.
 * onViewCreated sizes that wrapper, reads the collection id from the arguments and calls
 * loadSeason. loadSeason starts three child coroutines in the fragment's lifecycleScope: one
 * tracks the adapter's refresh state into loadingEpisodes, and the other two run collector objects
 * built from this fragment.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapter
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapterProvider
import androidx.leanback.widget.TitleHelper
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.transition.Fade
import com.bosphere.fadingedgelayout.FadingEdgeLayout
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.setPadding
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.details.series.presenter.SeasonItemCardPresenter
import tv.vhx.tv.details.series.presenter.SeasonItemsGridPresenter
import tv.vhx.tv.itemsgrid.TvSeasonsItemsViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

class TvSeasonItemsFragment : VerticalGridSupportFragment(), MainFragmentAdapterProvider {

    /**
     * Built lazily on first read, so getMainFragmentAdapter and the bare reference at the end of
     * onCreate share one instance.
     */
    private val fragmentAdapter by lazy { MainFragmentAdapter(this) }
    override fun getMainFragmentAdapter() = fragmentAdapter

    /**
     * True only while the adapter's refresh load state is Loading; written by the load-state
     * coroutine in loadSeason.
     */
    internal var loadingEpisodes = false
    internal val adapter = PagingObjectAdapter<CardPresenter.CardItem.Item>(SeasonItemCardPresenter.instance)
    internal val model: TvSeasonsItemsViewModel by viewModels()

    private var titleHelper: TitleHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gridPresenter = SeasonItemsGridPresenter()
        setAdapter(adapter)
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            override val itemRouter = ItemRouter(Screen.COLLECTION_DETAIL)
            override val navigationController get() = activity as? NavigationController
        }

        exitTransition = Fade(Fade.MODE_OUT).setDuration(FADE_DURATION)

        // Initializes the main fragment adapter
        fragmentAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FadingEdgeLayout {
        val fadingEdgeLayout = FadingEdgeLayout(context)
        fadingEdgeLayout.setFadeEdges(true, false, true, false)
        // The grid view is inflated against the wrapper and then added to it, so the view passed
        // to onViewCreated is the FadingEdgeLayout.
        val view = super.onCreateView(inflater, fadingEdgeLayout, savedInstanceState)
        view?.apply {
            alpha = 0f
            fadingEdgeLayout.addView(view)
            // Starts transparent, waits FADE_DURATION (200 ms), then fades in over another 200 ms,
            // so it is fully visible 400 ms after creation.
            animate().setStartDelay(FADE_DURATION).setDuration(FADE_DURATION).alpha(1f)
        }
        return fadingEdgeLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleHelper = CustomTitleHelper(view as ViewGroup, titleView)

        val fadeHeight = view.resources.getDimensionPixelSize(R.dimen.tv_season_items_fade_height)
        // Width is the larger screen side minus the headers width; for example, 1920 - 300 gives
        // 1620 px.
        view.layoutParams?.width = Device.largerScreenDimension - resources.getDimensionPixelSize(R.dimen.tv_season_browse_headers_width)
        (view as? FadingEdgeLayout)?.setFadeSizes(fadeHeight, 0, 0, 0)
        // Redraws so the new width and fade size take effect.
        view.invalidate()

        view.findViewById<VerticalGridView>(R.id.browse_grid)?.apply {
            setPadding(left = 0, right = 0)
            clipChildren = false
            setGravity(Gravity.START)
        }

        // requireArguments throws if there are no arguments, so create the fragment through
        // newInstance, which stores this id.
        val itemId = requireArguments().getLong(ARG_COLLECTION_ID)
        loadSeason(itemId)
    }



    override fun onDestroyView() {
        titleHelper = null
        super.onDestroyView()
    }

    override fun getTitleHelper(): TitleHelper {
        // Falls back to the superclass helper before onViewCreated runs and after onDestroyView
        // clears the custom one.
        return titleHelper ?: super.getTitleHelper()
    }

    private fun loadSeason(itemId: Long): Job = lifecycleScope.launch {

        // Track isLoading state
        launch {
            // Collection is cancelled whenever the view drops below STARTED and restarts when it
            // returns, so loadingEpisodes keeps its last value while stopped.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                adapter.loadStateFlow
                    .collectLatest { loadStates ->
                        loadingEpisodes = loadStates.refresh is LoadState.Loading
                    }
            }
        }

        // Load episodes
        launch(block = TvSeasonEpisodesCollector(this@TvSeasonItemsFragment, itemId))

        // Runs concurrently with the episode collector; launching one after the other does not
        // order their work.
        launch(block = TvSeasonUnlockedProductsCollector(this@TvSeasonItemsFragment))

    }

    companion object {
        private const val FADE_DURATION: Long = 200L

        const val ARG_COLLECTION_ID = "arg_collection_id"
        /**
         * Only the item's id goes into the arguments, and onViewCreated reads it back.
         */
        fun newInstance(itemContext : ItemContext<out Item>) = TvSeasonItemsFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_COLLECTION_ID, itemContext.item.id)
            }
        }
    }
}
