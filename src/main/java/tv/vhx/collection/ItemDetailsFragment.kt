/*
 * Base fragment for an item detail screen: it shows an item's details and its paged contents
 * through one ItemContentView, with a collapsing toolbar, season and sort dialogs, and navigation
 * to selected items. ItemDetailsViewModel provides flows. While the view is at least STARTED,
 * collectViewState feeds them into the two adapters and into itemContentViewState, which is
 * rendered on each change. The first non-null item context sets up the toolbar once, and each
 * later context refreshes the thumbnail, title, trailer button and list layout. User actions
 * arrive through the paging adapter callback or through uiActions. uiActions is handed to the
 * model in onViewCreated and removed in onDestroyView, and binding is only usable between
 * onCreateView and onDestroyView.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.databinding.FragmentCollectionBinding
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.extension.debugLog
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Device
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.ItemContentView
import tv.vhx.video.metadata.MetadataSearchFragment

abstract class ItemDetailsFragment<T : Item> : ModalBaseFragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView. The binding getter throws whenever this is
     * null, so view code must not run outside that window.
     */
    private var _binding: FragmentCollectionBinding? = null
    protected val binding: FragmentCollectionBinding
        get() = _binding!!

    /**
     * Cleared in onDestroy rather than onDestroyView, so subscriptions such as the one in
     * fetchAndOpenVideo can outlive the view.
     */
    protected var disposables = CompositeDisposable()
    private var itemActionDialog: ItemActionsDialog? = null

    protected val itemRouter = ItemRouter(Screen.COLLECTION_DETAIL)

    /**
     * Makes the one-time toolbar setup in collectViewState run only once per view. onDestroyView
     * resets it so a recreated view sets up its new toolbar.
     */
    protected var isToolbarReady: Boolean = false
        private set

    /**
     * The factory gets forceHideDetails, which is read from the fragment arguments.
     */
    protected val model: ItemDetailsViewModel by viewModels {
        ItemDetailsViewModel.Factory(forceHideDetails)
    }

    internal val itemsDetailsAdapter = ItemDetailsAdapter()
    /**
     * Header actions open the season or sort dialog, and list item actions go to onListItemAction.
     * This is the same dispatch that uiActions.onItemsListAction performs for actions coming from
     * the model.
     */
    val itemsPagingAdapter = ItemsPagingAdapter({ action ->
        when (action) {
            is ItemsListAction.HeaderAction -> {
                when (val header = action.header) {
                    is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                    is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                    else -> { /*  nothing */
                    }
                }
            }
            is ItemsListAction.ListItemAction ->
                onListItemAction(action.listItemAction)
        }
    })

    /**
     * Holds both adapters plus the loading flag. collectViewState replaces it with a copy whenever
     * the model's loading state changes, and each new value is rendered into itemContentView.
     */
    internal val itemContentViewState = MutableStateFlow(
            ItemContentView.State(
                itemsDetailsAdapter,
                itemsPagingAdapter,
                false,
            )
        )

    /**
     * The lambda reads screen each time it is called and falls back to Screen.NONE when screen is
     * null.
     */
    private val itemActionsController = ItemActionsController { screen ?: Screen.NONE }

    private var mediaRouteButton: ThemeMediaRouteButton? = null
    /**
     * Collapse fraction of the app bar, from 0 when fully expanded to 1 when fully collapsed. Only
     * the offset listener in setupCollapsingToolBar writes it.
     */
    private var appbarOffsetPercentage: Float = 0F

    /**
     * Callbacks the view model uses to drive the UI. They are attached in onViewCreated and
     * detached in onDestroyView, so the model cannot reach a destroyed view.
     */
    private val uiActions = object : ItemDetailsViewModel.UiActions {
        override fun onItemsListAction(itemsListAction: ItemsListAction) {
            when (itemsListAction) {
                is ItemsListAction.HeaderAction -> {
                    when (val header = itemsListAction.header) {
                        is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                        is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                        else -> { /*  nothing */
                        }
                    }
                }
                is ItemsListAction.ListItemAction ->
                    onListItemAction(itemsListAction.listItemAction)
            }
        }

        override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
            // Does nothing if the context, its item or an analytics type for the item is missing.
            val itemContext = model.itemContext.value ?: return
            val item = itemContext.item ?: return
            val analyticsType = AnalyticsItemType.from(item) ?: return

            val fragment = MetadataSearchFragment.newInstance(
                searchableMetadata,
                item.id,
                analyticsType,
            )
            fragment.startObserving()
            // The fragment is stacked over collection_content and its back stack entry uses the
            // same tag. onBackPressed looks up that tag and pops the entry inclusively; it enters
            // with push_up_in and leaves on pop with push_down_out.
            childFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.push_up_in,
                    0,
                    0,
                    R.anim.push_down_out,
                )
                .add(
                    R.id.collection_content,
                    fragment,
                    "tv.vhx.video.metadata.MetadataSearchFragment",
                )
                .addToBackStack("tv.vhx.video.metadata.MetadataSearchFragment")
                .setReorderingAllowed(true)
                .commit()
        }

        override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
            // Kept so onPause can dismiss it. It stays null when the fragment has no context.
            itemActionDialog = this@ItemDetailsFragment.context?.let {
                ItemActionsDialog.showActionsDialog(
                    it,
                    itemActionsController,
                    itemContext,
                )
            }
        }

        override fun showErrorMessage(error: Exception) {
            // launchWhenResumed holds the dialog back until the fragment is resumed, so an error
            // reported while paused shows up later.
            this@ItemDetailsFragment.lifecycleScope.launchWhenResumed {
                showErrorMessageDialog(error, this@ItemDetailsFragment)
            }
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            context?.let {
                SetReminderController(it)
                    .forItem(itemContext)
            }
        }

        override fun navigateTo(navigationTarget: NavigationTarget) {
            getHomeActivity()?.navigateTo(navigationTarget)
        }

        override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {
            // Goes through this object's navigateTo, so nothing happens when there is no home
            // activity.
            navigateTo(itemRouter.getTargetFor(itemContext))
        }
    }

    val forceHideDetails: Boolean
        get() {
            // Gives false both when there are no arguments and when the key is absent.
            return arguments?.getBoolean(FORCE_HIDE_DETAILS_EXTRA, false) ?: false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered on the child fragment manager because showSeasonDialog shows the dialog
        // there. If the result bundle has no id, getLong gives 0.
        childFragmentManager.setFragmentResultListener(
            "SeasonSelectionDialog.Result", this
        ) { _, bundle ->
            model.selectedSeasonId =
                bundle.getLong("SeasonSelectionDialog.SeasonSelected.Id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Must run before inflate so the modal layout choice applies. The modal layout is used
        // only on tablets that do not force the details hidden.
        setUseModalLayout(Device.isTablet && !forceHideDetails)
        val view = inflate(inflater, R.layout.fragment_collection, container)

        // Binds to the content view, not necessarily the returned root. If getContentView returns
        // null, _binding stays null and later binding access throws.
        _binding = getContentView()?.let { FragmentCollectionBinding.bind(it) }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model.uiActions = uiActions

        viewLifecycleOwner.lifecycleScope.launch {
            // A refresh error shows the could-not-load dialog, NotLoading hides the no-network
            // overlay, and Loading is ignored. Unlike the flows in collectViewState, this
            // collector runs for the whole view lifetime, not only while STARTED.
            itemsPagingAdapter.loadStateFlow.collect { combinedLoadStates ->
                when (combinedLoadStates.refresh) {
                    is LoadState.Error -> {
                        showCouldNotLoadContentError { }
                    }
                    is LoadState.NotLoading -> {
                        hideNoNetworkOverlay()
                    }
                    else -> { /* nothing to be done here */ }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Cancels the collectors when the view drops below STARTED and starts them again on
            // return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectViewState()
            }
        }

        // Gives 0 without arguments or when the key is missing, and only a positive id triggers
        // the fetch.
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA) ?: 0L

        if (videoId > 0) {
            fetchAndOpenVideo(videoId)
        }
    }

    /**
     * coroutineScope suspends until every child ends, which here means until repeatOnLifecycle
     * cancels it. Four flows are collected in child coroutines and the item context in this one.
     * collectLatest cancels a pending submitData when newer paging data arrives.
     */
    private suspend fun collectViewState() = coroutineScope {
        launch { itemContentViewState.collect { binding.itemContentView.render(it) } }
        launch { model.isLoadingContent.collect { itemContentViewState.value = itemContentViewState.value.copy(isLoading = it) } }
        launch { model.itemDetailsViewState.collect { itemsDetailsAdapter.submitList(listOfNotNull(it)) } }
        launch { model.itemContentFlow.collectLatest { itemsPagingAdapter.submitData(it) } }
        model.itemContext.filterNotNull().collect { itemContext ->
            if (!isToolbarReady) {
                setupToolbar(model.includeDetailsSection)
                setupCollapsingToolBar(model.includeDetailsSection, binding.collectionThumb, binding.collapsedTitle)
                isToolbarReady = true
            }
            setupToolbarWithItem(itemContext)
            setupRecyclerViewForItem(itemContext.item, model.includeDetailsSection)
            setupRecyclerViewLayoutManager(requireContext(), model.includeDetailsSection)
        }
    }

    /**
     * Worked spans: any layout with the details section gets 1. A phone without it gets 1, or 2
     * for VERTICAL or SQUARE thumbnails. A tablet without it gets 3 in portrait and 4 in
     * landscape, plus 1 for those thumbnail types.
     */
    internal fun setupRecyclerViewForItem(item: Item, includeDetailsSection: Boolean) {
        val isPhone = Device.type == Device.Type.PHONE
        val isPortrait = Device.orientation == Configuration.ORIENTATION_PORTRAIT

        var spanCount = 1

        if (!(includeDetailsSection || isPhone)) {
            spanCount = if (isPortrait) 3 else 4
        }

        if (!includeDetailsSection) {
            val collection = item as? Collection

            // Non-Collection items, or collections without a thumbnail type, use DEFAULT cells.
            val thumbnailType = collection?.thumbnailType ?: ThumbnailType.DEFAULT
            itemsPagingAdapter.viewType = ItemViewType.Cell(thumbnailType)
            if (thumbnailType in setOf(ThumbnailType.VERTICAL, ThumbnailType.SQUARE)) {
                spanCount++
            }
        }
        val rvLayoutManager = GridLayoutManager(context, spanCount)
        // Every position, headers included, takes a single span.
        rvLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = 1
        }
        binding.itemContentView.layoutManager = rvLayoutManager
    }

    override fun onPause() {
        super.onPause()
        // Dismissed on pause so the actions dialog does not stay over a fragment that is no longer
        // in front.
        itemActionDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        isToolbarReady = false
        model.uiActions = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription but keeps the container usable for later additions.
        disposables.clear()
        itemActionsController.destroy()
    }

    override fun onBackPressed(): Boolean {
        // While metadata search is open, back pops it together with its back stack entry and
        // returns true so the press is consumed. Otherwise it returns false.
        val metadataFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        if (metadataFragment != null) {
            childFragmentManager.popBackStack(
                "tv.vhx.video.metadata.MetadataSearchFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets redo the layout manager and padding here. The span count is recomputed only
        // when the item context emits again.
        if (Device.type == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it, model.includeDetailsSection) }
        }
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter -> {
                showSortItemsDialog()
                true
            }
            else -> super.onToolbarOptionsItemSelected(item)
        }
    }

    /**
     * Called once per view through isToolbarReady, so the menu is not inflated twice. The
     * collapsed title starts fully transparent and the offset listener fades it in; the filter
     * menu's action_filter is handled in onToolbarOptionsItemSelected.
     */
    internal fun setupToolbar(includeDetailsSection: Boolean) {
        binding.collapsedTitle.setTextColor(
            ThemeManager.getTextColor(
                ThemeManager.getActionBarColor(
                    binding.collapsedTitle.context
                )
            )
        )
        binding.collapsedTitle.alpha = 0f

        val toolbar = binding.collectionToolbar
        toolbar.setNavigationIcon(
            if (!includeDetailsSection) {
                ThemeManager.getAttributeDrawable(toolbar.context, R.attr.actionBarBackDrawable)
            } else when (Device.type) {
                Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                else -> R.drawable.ic_close_light
            }
        )
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.setOnMenuItemClickListener {
            onToolbarOptionsItemSelected(it)
        }

        when {
            includeDetailsSection -> toolbar.inflateMenu(R.menu.menu_collection)
            !includeDetailsSection -> toolbar.inflateMenu(R.menu.menu_collection_with_filter)
        }

        toolbar.menu?.let {
            getHomeActivity()?.setUpMediaRouteButton(it, R.id.action_cast)
        }
    }

    /**
     * Runs for every emitted item context, so thumbnail, title and trailer button follow the
     * latest item.
     */
    internal fun setupToolbarWithItem(itemContext: ItemContext<out Item>) {
        ImageHelper.load(
            binding.collectionThumb,
            itemContext.item.listThumbnailOrBlank,
        )

        binding.collapsedTitle.text = itemContext.item.title
        setupTrailerButton(itemContext)
    }

    /**
     * Worked example with totalScrollRange 600 and actionBarHeight 150: collapsedRange is 0.75. At
     * offset -300 the fraction is 0.5, so the shadow alpha is 0, the thumbnail alpha 0.5, the
     * toolbar background alpha 127 and the title alpha 0. At -525 the fraction is 0.875, so the
     * title alpha is (525-450)/(600-450) = 0.5.
     */
    internal fun setupCollapsingToolBar(
        includeDetailsSection: Boolean,
        thumbnailImageView: ImageView?,
        collapsedTitle: TextView?
    ) {
        val appBarLayout = binding.collectionAppBarLayout
        val bottomDropShadow: View? = findViewById(R.id.collection_bottom_drop_shadow)
        val actionBarIconColor = ThemeManager.getActionBarTintColor(context)
        val actionBarHeight = ThemeManager
            .getAttributeDimension(context, android.R.attr.actionBarSize)
            .let { resources.getDimension(it) }

        thumbnailImageView?.visibility = if (!includeDetailsSection) View.GONE else View.VISIBLE

        if (!includeDetailsSection) {
            // normal appbar layout
            appBarLayout.setBackgroundColor(
                ThemeManager.getAttributeColor(context, R.attr.colorPrimary)
            )
        }

        // handles scrolling animations for toolbar color, title, thumb image
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->

            var totalScrollRange = layout.totalScrollRange
            if (totalScrollRange <= 0) {
                totalScrollRange = 1 // avoid divide by zero
            }
            val collapsedRange = 1 - (actionBarHeight / totalScrollRange)

            // Without the details section the fraction is fixed at 1, so the toolbar always looks
            // collapsed whatever the scroll position.
            appbarOffsetPercentage = when (includeDetailsSection) {
                true -> abs(verticalOffset).toFloat() / totalScrollRange.toFloat()
                false -> 1f
            }

            // The shadow fades twice as fast as the app bar collapses. It is gone by the halfway
            // point and clamped at 0.
            var bottomDropShadowAlpha = (1 - 2 * appbarOffsetPercentage)
            if (bottomDropShadowAlpha < 0) bottomDropShadowAlpha = 0.0f
            bottomDropShadow?.alpha = bottomDropShadowAlpha

            // fade the thumbnail out as the toolbar collapses
            thumbnailImageView?.alpha = 1 - appbarOffsetPercentage
            // Blends from white at full expansion to the action bar tint at full collapse. The
            // result tints the navigation icon and the cast button.
            val textColor = ArgbEvaluator().evaluate(
                appbarOffsetPercentage,
                Color.WHITE,
                actionBarIconColor
            ) as Int

            binding.collectionToolbar.navigationIcon?.colorFilter =
                PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)

            binding.collectionToolbar.background?.alpha =
                ((1 - appbarOffsetPercentage) * 255).toInt()

            mediaRouteButton?.setTintColor(textColor)

            var collapsedRangePercentage = 0.0f

            // The title fades in only during the last actionBarHeight pixels of scrolling. That
            // stretch is mapped onto 0 to 1.
            if (appbarOffsetPercentage >= collapsedRange) {
                collapsedRangePercentage = (
                    (abs(verticalOffset) - (collapsedRange * totalScrollRange)) /
                        (totalScrollRange - (collapsedRange * totalScrollRange))
                    )
            }

            collapsedTitle?.alpha = collapsedRangePercentage
        })
    }

    private fun setupTrailerButton(itemContext: ItemContext<*>) {
        val trailerButton = binding.collectionInfoTrailer
        val trailerId = getTrailerId(itemContext)

        // A null trailer id becomes 0 through orZero, which hides the button. The click listener
        // is set either way.
        trailerButton.isVisible = trailerId.orZero() > 0
        trailerButton.setOnClickListener(
            TrailerButtonClickListener(
                view = trailerButton,
                debounceTimeout = TimeUnit.SECONDS.toMillis(1),
                trailerId = trailerId,
                itemContext = itemContext,
                detailsFragment = this,
            )
        )
    }

    /**
     * With the details section the content is a linear list, and tablets also get phone-sized side
     * padding and doubled trailer margins. Without it the grid keeps its layout manager and gets
     * an inset of padding minus item spacing on three sides, with bottom padding kept.
     */
    internal fun setupRecyclerViewLayoutManager(context: Context, includeDetailsSection: Boolean) {
        if (includeDetailsSection) {
            binding.itemContentView.layoutManager = LinearLayoutManager(context)

            if (Device.type == Device.Type.TABLET) {
                val phonePadding =
                    resources.getDimensionPixelSize(R.dimen.phone_browse_padding)

                binding.itemContentView.setPadding(phonePadding, null, phonePadding, null)
                binding.collectionInfoTrailer.setMargins(
                    phonePadding * 2,
                    null,
                    null,
                    phonePadding * 2,
                )
            }
        } else {
            val padding: Int
            val spacing: Int

            when (Device.type) {
                Device.Type.PHONE -> {
                    padding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    spacing = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
                Device.Type.TABLET -> {
                    padding = resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                    spacing = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
                else -> {
                    padding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    spacing = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
            }

            // Example: a padding of 24 px and a spacing of 8 px give a 16 px inset on the left,
            // top and right.
            val contentInset = padding - spacing
            binding.itemContentView.setPadding(
                contentInset,
                contentInset,
                contentInset,
                binding.itemContentView.paddingBottom
            )
        }
    }

    private fun fetchAndOpenVideo(videoId: Long) {
        // Fetches from the remote source on the IO scheduler and handles results on the main
        // thread. The item's parent comes from the currently loaded context and is null if none is
        // loaded yet. Errors are only logged.
        BrandInteractor.siteApiClient.video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    val parent = model.itemContext.value?.let { ContextParent.from(it) }
                    val targetDestination = itemRouter.getTargetFor(ItemContext(it, parent))

                    getHomeActivity()?.navigateTo(targetDestination)
                },
                onError = {
                    debugLog("Could not open VideoDetailsFragment", it)
                }
            )
            .addTo(disposables)
    }

    /**
     * Analytics are sent before routing, so a selection is recorded even when access is denied.
     */
    private fun onListItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                sendItemSelectedAnalytics(action.itemContext)
                val itemDestination: NavigationTarget?
                try {
                    // ExtraFileAccessDeniedException is handled in a coroutine on the Default
                    // dispatcher, while any other exception from routing propagates.
                    itemDestination = itemRouter.getTargetFor(action.itemContext)
                    getHomeActivity()?.navigateTo(itemDestination)
                } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
                    lifecycleScope.launch(Dispatchers.Default) {
                        handleExtraFileAccessDenied(e, this@ItemDetailsFragment)
                    }
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                uiActions.showOptionsDialogForItem(action.itemContext)
            }
        }
    }

    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        // No event is sent when the context has no parent or the item has no analytics type.
        // featured can be true only for Category parents.
        val parent = itemContext.parent ?: return
        val featured = (parent is ContextParent.Collection.Category) && parent.featured
        val collectionId = parent.id
        val collectionType = VxCollectionType.from(parent)
        val productId = itemContext.item.id
        val itemPosition = parent.itemIndex
        val totalItems = parent.itemsTotal
        val itemType = AnalyticsItemType.from(itemContext.item) ?: return

        val screen = Screen.COLLECTION_DETAIL

        val event = BigPictureEvent.CollectionItemSelected(
            onFeatured = featured,
            collectionId = collectionId,
            collectionType = collectionType,
            itemId = productId,
            itemIndex = itemPosition,
            itemsTotal = totalItems,
            itemType = itemType,
            screen = screen,
        )
        AnalyticsClient.sendEvent(event)
    }

    private fun showSeasonDialog(seasonSelectionHeader: ItemsListHeader.SelectionListHeader) {
        // Guards against stacking a second dialog, for example on a double tap. The selected
        // season returns through the result listener registered in onCreate.
        if (childFragmentManager.findFragmentByTag(SEASON_SELECTION_DIALOG_TAG) != null) {
            // Dialog is already showing
            return
        }

        // Returns without showing anything when the header's context has no parent id.
        val itemId = seasonSelectionHeader.itemContext.parent?.id ?: return

        SeasonSelectionDialog.from(
            itemId,
            seasonSelectionHeader.itemContext.item.id,
        )
            .show(childFragmentManager, SEASON_SELECTION_DIALOG_TAG)
    }

    /**
     * Offers three orderings with the model's current one preselected, and writes the user's
     * choice back to model.currentOrdering. Nothing happens without a context.
     */
    protected fun showSortItemsDialog() {
        context?.let {
            SortItemsDialogFactory.show(it, SortItemsDialogFactory.State(
                selectedOption = model.currentOrdering,
                options = listOf(
                    SortItemsDialogFactory.Ordering.Default,
                    SortItemsDialogFactory.Ordering.ReleaseDate,
                    SortItemsDialogFactory.Ordering.Alphabetical,
                ),
                onSelectedOptionChanged = { selectedOption ->
                    model.currentOrdering = selectedOption
                },
            ))
        } ?: return
    }

    /**
     * Only Collection and OTTProduct items can have a trailer. Every other type gives null, which
     * hides the trailer button.
     */
    private fun getTrailerId(itemContext: ItemContext<*>): Long? {
        return when (val item = itemContext.item) {
            is Collection -> item.trailerId
            is OTTProduct -> item.trailerVideoId
            else -> null
        }
    }

    companion object {
        const val ITEM_ID_EXTRA = "ItemDetailsFragment.Item.Id"
        /**
         * Read in onViewCreated, where a positive id fetches that video and navigates to it.
         */
        const val VIDEO_ID_EXTRA = "ItemDetailsFragment.Video.Id"
        const val SELECTED_SEASON_EXTRA = "ItemDetailsFragment.SelectedSeason.Id"
        /**
         * Read by forceHideDetails. It affects the modal layout and the view model factory.
         */
        const val FORCE_HIDE_DETAILS_EXTRA = "ItemDetailsFragment.ForceHideDetails"

        /**
         * Used both to show the season dialog and to check whether it is already shown.
         */
        private const val SEASON_SELECTION_DIALOG_TAG = "SeasonSelectionDialog"
    }
}
