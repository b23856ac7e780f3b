/*
 * Shows a paged grid of item cards in a leanback vertical grid, configured entirely from the
 * Bundle that newInstance builds. newInstance stores the collection or video id, context parent,
 * content type, title, screen and thumbnail type, and onCreate reads them back to choose the
 * column count and top padding, wire up click handling and build the PagingObjectAdapter. Each
 * time a fragment view exists, collectors launched in that view's lifecycle scope feed the
 * adapter, toggle the progress bar and, for titled grids, run a subtitle collector. Screen
 * analytics are sent on resume and whenever the fragment is unhidden, keyed by the stored
 * collection or video id.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.leanback.widget.TitleHelper
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvItemsGridFragment : VerticalGridSupportFragment() {

    companion object {

        private const val DEFAULT_NUM_COLUMNS = 4
        /**
         * Used for VERTICAL and SQUARE thumbnails; every other thumbnail type gets
         * DEFAULT_NUM_COLUMNS.
         */
        private const val CUSTOM_NUM_COLUMNS = 5

        private const val ARG_TITLE = "arg_title"
        private const val ARG_COLLECTION_ID = "arg_collection_id"
        private const val ARG_COLLECTION_TITLE = "arg_collection_title"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_CONTENT_TYPE = "content_type"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"

        fun newInstance(
            itemContext: ItemContext<out Item>?,
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType
        ): TvItemsGridFragment {
            return TvItemsGridFragment().apply {
                arguments = Bundle().also {
                    // Only a Collection or an OttVideo stores an id. Any other item, or a null
                    // context, leaves both id keys absent, so later getLong reads return 0, which
                    // the readers treat as having no id.
                    when (itemContext?.item) {
                        is Collection -> {
                            it.putLong(ARG_COLLECTION_ID, itemContext.item.id)
                            it.putString(ARG_COLLECTION_TITLE, itemContext.item.title)
                        }
                        is OttVideo -> {
                            it.putLong(ARG_VIDEO_ID, itemContext.item.id)
                        }
                    }

                    // The context parent is stored only for a non-null context, and the children
                    // type string may itself be null, which makes childrenContextParent return
                    // null.
                    if (itemContext != null) {
                        it.putParcelable(ARG_CONTEXT_PARENT, itemContext.parent)
                        it.putString(
                            ARG_CHILDREN_CONTEXT_PARENT,
                            ContextParent.from(itemContext)?.type
                        )
                    }

                    it.putParcelable(ARG_CONTENT_TYPE, contentType)

                    it.putString(ARG_TITLE, title)
                    it.putString(ARG_SCREEN, screen.name)
                    // The thumbnail type is stored as a string through the converter, and onCreate
                    // decodes it with the same converter. Only a collection supplies its own type;
                    // a video, another item or a null context falls back to DEFAULT.
                    it.putString(
                        ARG_THUMB_TYPE,
                        ThumbnailType.Converter().toString(
                            when (val item = itemContext?.item) {
                                is Collection -> item.getThumbnailTypeOrDefault()
                                else -> ThumbnailType.DEFAULT
                            }
                        )
                    )
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal val model by viewModels<TvItemsGridViewModel> {
        // The factory lambda runs when the model is first accessed, so arguments must already be
        // set by then, because requireArguments throws when they are missing.
        val contentType = requireArguments().getParcelable<ItemsPagingSourceFactory.ContentType>(ARG_CONTENT_TYPE)
        val pagingSourceFactory = ItemsPagingSourceFactory(contentType)
        TvItemsGridViewModel.Factory(pagingSourceFactory::create)
    }

    internal val screen by lazy(LazyThreadSafetyMode.NONE) {
        // With no arguments at all, the screen falls back to Screen.NONE.
        arguments?.getString(ARG_SCREEN, Screen.NONE.segmentValue)?.let { Screen.valueOf(it) }
            ?: Screen.NONE
    }

    private val contextParent by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ContextParent>(ARG_CONTEXT_PARENT)
    }

    private var customTitleHelper: TitleHelper? = null

    internal fun childrenContextParent(): ContextParent? =
        arguments
            ?.let {
                // The id must be positive: a missing key reads as 0 and ends the lookup with null,
                // as does a missing children type string.
                val collectionId = it.getLong(ARG_COLLECTION_ID).takeIf { id -> id > 0L } ?: return@let null
                val collectionTitle = arguments?.getString(ARG_COLLECTION_TITLE)
                val contentType = arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT) ?: return@let null
                ContextParent.from(collectionId, collectionTitle, contentType)
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        title = args.getString(ARG_TITLE)

        // Decodes the string that newInstance wrote, so the adapter's card presenter and the
        // column count agree on the thumbnail shape.
        val thumbType = ThumbnailType.Converter().fromString(args.getString(ARG_THUMB_TYPE))

        val numColumns = when (thumbType) {
            ThumbnailType.VERTICAL,
            ThumbnailType.SQUARE -> CUSTOM_NUM_COLUMNS
            else -> DEFAULT_NUM_COLUMNS
        }

        // A titled grid leaves a fifth of the screen height above it for the title
        val topPadding = if (title != null) {
            (resources.displayMetrics.heightPixels * 0.2).toInt()
        } else {
            // Example: on a display 1080 px tall, a titled grid gets 216 px of top padding, while
            // an untitled one uses only the overscan margin dimension.
            resources.getDimensionPixelSize(R.dimen.overscan_horizontal_margin)
        }

        gridPresenter = TvCustomTopPaddingGridPresenter(numColumns, topPadding)

        onItemViewClickedListener = object : OnCardItemViewClickedListener() {

            // The router takes the screen read from arguments, and the SEARCH check below compares
            // against this value.
            override val itemRouter: ItemRouter = ItemRouter(screen = this@TvItemsGridFragment.screen)
            override val navigationController: NavigationController?
                get() = activity as? NavigationController

            override fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
                val itemContext = cardItem.itemContext
                // The search screen sends its own selection event with the item's position in the grid
                if (itemRouter.screen == Screen.SEARCH) {
                    AnalyticsClient.sendEvent(
                        platformEventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = itemContext.item.id,
                        itemType = if (itemContext.item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
                        itemIndex = (adapter as PagingObjectAdapter<*>).getItems().indexOf(cardItem),
                        itemTotal = model.itemsCount,
                        videoTitle = if (itemContext.item is OttVideo) itemContext.item.title else null,
                        collectionTitle = if (itemContext.item is Collection) itemContext.item.title else null
                    )
                } else {
                    // Other screens defer to the base behaviour, always passing a null index on
                    // row whatever index was given.
                    super.sendItemSelectedAnalytics(cardItem = cardItem, indexOnRow = null)
                }
            }
        }

        val adapter = PagingObjectAdapter<CardPresenter.CardItem.Item>(
            presenter = CardPresenter.getInstance(
                CardPresenter.Config(
                    thumbnailType = thumbType
                )
            )
        )
        // Setting the fragment's adapter lets the grid display these cards; the search analytics
        // above cast this same adapter back to PagingObjectAdapter.
        this.adapter = adapter

        // Each view of the fragment runs its own collectors: those of a destroyed view end with it
        viewLifecycleOwnerLiveData.observe(this) { viewOwner -> viewOwner?.lifecycleScope?.launchWhenStarted {
            launch {
                adapter.loadStateFlow.collectLatest { loadStates ->
                    if (loadStates.refresh == LoadState.Loading) {
                        progressBarManager.show()
                    } else {
                        progressBarManager.hide()
                    }
                }
            }

            // The cards collector receives the adapter it fills, and it is tied to the fragment
            // for its data source.
            launch(block = TvItemsGridCardsCollector(this@TvItemsGridFragment, adapter))

            // The subtitle collector runs only for titled grids, which are also the ones given the
            // larger top padding.
            if (title != null) {
                launch(block = TvItemsGridSubtitleCollector(this@TvItemsGridFragment))
            }

            // The unlocked products collector also receives the adapter, so it runs alongside the
            // cards collector against the same card list.
            launch(block = TvItemsGridUnlockedProductsCollector(this@TvItemsGridFragment, adapter))
        } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // While a view exists, getTitleHelper returns this helper, built over the root view and
        // the base class's title view.
        customTitleHelper = CustomTitleHelper(
            root = view as ViewGroup,
            titleView = titleView
        )
    }

    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the helper drops its view reference, so getTitleHelper falls back to the base
        // helper until the next view is created.
        customTitleHelper = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Unhiding counts as a new screen view, the same as resuming.
            sendScreenEvent()
        }
    }

    override fun getTitleHelper(): TitleHelper {
        return customTitleHelper ?: super.getTitleHelper()
    }

    private fun sendScreenEvent() {
        // A hidden or detached fragment sends nothing. A collection id wins over a video id, and
        // with neither stored, no event is sent.
        if (isVisible) {
            val videoId = arguments?.getLong(ARG_VIDEO_ID)?.takeIf { it > 0 }
            val collectionId = arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0 }
            if (collectionId != null) {
                AnalyticsClient.sendScreenEvent(screen, collectionId, AnalyticsItemType.Collection, contextParent)
            } else if (videoId != null) {
                AnalyticsClient.sendScreenEvent(screen, videoId, AnalyticsItemType.Video, contextParent)
            }
        }
    }
}
