/*
 * Shows a bottom-sheet dialog of actions for one catalog item, such as my list, download, share,
 * reminder and remove. The companion's showFor stores the item id, an item-type code, the context
 * parent and the action identifiers in the fragment arguments, then shows the dialog. When the
 * view is created, loadArgs fetches the item by type and turns it into an ItemOptionsAdapter. That
 * adapter draws a header row plus one ActionViewHolder per DialogAction, each bound from a
 * MenuOption. A fragment-level disposable holds the fetch, and onDestroy disposes it.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download.STATE_COMPLETED
import com.google.android.exoplayer2.offline.Download.STATE_DOWNLOADING
import com.google.android.exoplayer2.offline.Download.STATE_QUEUED
import com.google.android.exoplayer2.offline.Download.STATE_RESTARTING
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.inflate
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Rows are only filled in after the asynchronous fetch in loadArgs completes; until then the list
 * has no adapter.
 */
class ItemActionsDialog : RoundedBottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    /**
     * The layout is attached straight to the container, so the preferences_list RecyclerView that
     * loadArgs fills comes from this layout.
     */
    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        inflater.inflate(R.layout.playback_preferences_view, container, true)
    }

    /**
     * loadArgs runs here rather than in onCreate because its success handler looks the list up
     * through view, which is null before this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadArgs()
    }

    /**
     * Phones get a plain BottomSheetDialog with the no-shadow theme; every other device type keeps
     * the superclass dialog and only strips its title bar.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return when (Device.type) {
            Device.Type.PHONE -> {
                BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
            }

            else -> {
                val dialog = super.onCreateDialog(savedInstanceState)
                // Window.requestFeature has to be called before the dialog's content is set, which
                // is why it happens here, before the dialog is returned and shown.
                dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
                dialog
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops a fetch that is still running, so its success handler does not run
        // against a destroyed fragment.
        disposable?.dispose()
    }

    /**
     * Does nothing when there are no arguments. A missing options array yields an empty list,
     * which makes the adapter report zero rows, header included.
     */
    private fun loadArgs() = arguments?.let { args ->
        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        val contextParent = args.getParcelable<ContextParent>(CONTEXT_PARENT_KEY)
        val options = args.getIntArray(OPTIONS_ARG_KEY)?.map(DialogAction.Companion::fromIdentifier) ?: emptyList()

        // The type code selects the fetch, and any unknown code falls back to the product request,
        // just as showFor sends any item that is not a video, collection or live event as
        // PURCHASE_TYPE.
        disposable = when (itemType) {
            VIDEO_TYPE -> siteApiClient.video(itemId).get()
            PURCHASE_TYPE -> siteApiClient.product(itemId).get()
            COLLECTION_TYPE -> siteApiClient.collection(itemId).get()
            // The live event is read with the LOCAL fetch priority, and the stream is narrowed
            // with singleOrError, which errors unless exactly one value is emitted.
            LIVE_EVENT_TYPE -> siteApiClient.liveEvent(itemId).get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).singleOrError()
            else -> siteApiClient.product(itemId).get()
        }.flatMap {
            // The fetched item is passed to LoadArgsMapper together with the id, parent, options
            // and this dialog; whatever Single it returns must emit the adapter that onSuccess
            // installs.
            LoadArgsMapper(itemId, contextParent, options, this@ItemActionsDialog).invoke(it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = LoadArgsErrorHandler(args),
                onSuccess = { adapter -> view?.findViewById<RecyclerView>(R.id.preferences_list)?.adapter = adapter }
            )
    }

    /**
     * id is the view id of a menu entry, and identifier is the integer that travels through the
     * arguments bundle; the five objects use identifiers 100 to 104.
     */
    sealed class DialogAction<T> constructor(val id: Int, val identifier:Int) {

    	companion object {
    		/**
    		 * Any identifier that matches none of MyList, Download, Share or SetReminder becomes
    		 * Remove, so 103 and every unknown value both map to Remove.
    		 */
    		fun fromIdentifier(identifier: Int): DialogAction<*> = when (identifier) {
    			MyList.identifier -> MyList
    			Download.identifier -> Download
    			Share.identifier -> Share
    			SetReminder.identifier -> SetReminder
    			else -> Remove
    		}
    	}

        abstract fun getMenuOption(value: T): MenuOption
        object MyList : DialogAction<Boolean?>(R.id.options_popup_my_list, 100) {
            /**
             * This sentinel is not a drawable id; ActionViewHolder.bind checks for it and shows a
             * progress bar in place of an icon.
             */
            const val SPINNER = -1

            override fun getMenuOption(value: Boolean?): MenuOption =
                when (value) {
                    true -> {
                        // we are on the list, now we have to be able to remove it
                        MenuOption(
                            iconResourceId = R.drawable.ic_watchlist_on_light,
                            title = VHXApplication.getString(R.string.general_actions_remove_from_my_list_button)
                        )
                    }

                    false -> {
                        // we are NOT on the list, now we have to be able to add it
                        MenuOption(
                            iconResourceId = R.drawable.ic_watchlist_off_light,
                            title = VHXApplication.getString(R.string.general_actions_add_to_my_list_button)
                        )
                    }

                    // A null value means membership is still loading, and the row keeps the add
                    // title while the spinner is shown.
                    null -> { // loading
                        MenuOption(
                            iconResourceId = SPINNER,
                            title = VHXApplication.getString(R.string.general_actions_add_to_my_list_button)
                        )
                    }
                }
        }

        object Download : DialogAction<Int?>(R.id.options_popup_download, 101) {
            /**
             * downloadState is null when the user is logged out (see onBindViewHolder). In that
             * case the title falls to the else branch, and the icon comes from
             * resolveDownloadIconResource.
             */
            override fun getMenuOption(downloadState: Int?): MenuOption {
	            val requirements = DLManager.notMetRequirements

	            // When no icon resolves, 0 is used, and bind treats 0 as "no image".
	            val iconId = downloadState.resolveDownloadIconResource(requirements) ?: 0
	            // any network requirement not met
	            val isWaitingForNetwork = requirements and 3 != 0

	            val title = when (downloadState) {
		            STATE_COMPLETED -> VHXApplication.getString(R.string.general_remove_button)
		            // A queued download gets the waiting label only while one of those
		            // requirements is unmet; otherwise it offers to stop, like an active or
		            // restarting download.
		            STATE_QUEUED -> {
			            if (isWaitingForNetwork) VHXApplication.getString(R.string.library_offline_waiting_wifi_button)
			            else VHXApplication.getString(R.string.library_offline_stop_download_button)
		            }

		            STATE_RESTARTING, STATE_DOWNLOADING -> VHXApplication.getString(R.string.library_offline_stop_download_button)
		            else -> VHXApplication.getString(R.string.general_actions_download_button)
	            }

                return MenuOption(iconId, title)
            }
        }

        object Share : DialogAction<Any>(R.id.options_popup_share, 102) {
            /**
             * The value argument is ignored, so the object passes itself only to satisfy the
             * generic signature.
             */
            fun getMenuOption(): MenuOption = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption = MenuOption(
                iconResourceId = R.drawable.ic_share_small_light,
                title = VHXApplication.getString(R.string.general_actions_share_button)
            )
        }

        object Remove : DialogAction<Item>(R.id.options_popup_delete, 103) {
            /**
             * The icon and title are the same whatever item is passed in.
             */
            override fun getMenuOption(value: Item): MenuOption =
                MenuOption(
                    iconResourceId = R.drawable.ic_close,
                    title = VHXApplication.getString(R.string.general_remove_button)
                )
        }

        object SetReminder : DialogAction<Any>(R.id.options_popup_reminder, 104) {
            /**
             * Like Share, this passes itself as a placeholder value that the override never reads.
             */
            fun getMenuOption(): MenuOption = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(
                    iconResourceId = R.drawable.ic_calendar_light,
                    title = VHXApplication.getString(R.string.browse_featured_remind_me_button)
                )
            }
        }

        /**
         * iconResourceId is a drawable id, or 0 for no icon, or MyList.SPINNER for a loading row.
         */
        data class MenuOption(
            val iconResourceId: Int,
            val title: String
        )
    }

    /**
     * isOnMyListSingle supplies the MyList state asynchronously, while downloadState is a fixed
     * value taken when the adapter is built. isOnlyInPreOrder is a constructor property that this
     * class never reads.
     */
    class ItemOptionsAdapter(
        private val itemContext: ItemContext<*>,
        private val isOnMyListSingle: Single<Boolean>,
        private val downloadState: Int,
        private val availableOptions: List<DialogAction<*>>,
        private val isOnlyInPreOrder: Boolean? = false,
        val itemSelectedListener: (action: DialogAction<*>) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * The view types are the layout ids themselves, so onCreateViewHolder can inflate
             * viewType directly.
             */
            private val HEADER = R.layout.phone_collection_item_layout
            private val OPTION = R.layout.dialog_item_options_button
        }

        /**
         * Only one subscription is held for the whole adapter, whichever row started it.
         */
        private var disposable: Disposable? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == HEADER) VHXListItemHolder(parent.inflate(viewType).apply {
                findViewById<View>(R.id.collection_item_options).let { optionsButton ->
                    optionsButton.visibility = View.GONE
                }
            })
            else ActionViewHolder(parent.inflate(viewType))

        /**
         * The header row is counted only when there is at least one option. For example, three
         * options give 4 rows, and position 1 maps to availableOptions[0].
         */
        override fun getItemCount(): Int =
            if (availableOptions.isEmpty()) {
                0
            } else {
                1 + availableOptions.size
            }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VHXListItemHolder -> {
                    holder.bind(itemContext)
                    holder.itemView.findViewById<View>(R.id.collection_item_options).let { optionsButton ->
                        optionsButton.visibility = View.GONE
                    }
                    holder.itemView.findViewById<View>(R.id.collection_item_divider).let { divider -> divider.visibility = View.GONE }
                }
                is ActionViewHolder -> {
                    // The offset of one skips the header at position 0.
                    val option = availableOptions[position - 1]

                    // A one-second debounce is applied. Every row gets this listener first, and
                    // the MyList branch below then removes it again.
                    holder.itemView.setOnClickListener(
                        ItemOptionsClickListener(
                            view = holder.itemView,
                            debounceMillis = TimeUnit.SECONDS.toMillis(1L),
                            dialogAction = option,
                            callback = itemSelectedListener
                        )
                    )

                    when (option) {
                        is DialogAction.MyList -> {
                            // Disposing before subscribing keeps a rebind from leaving an older
                            // membership request alive.
                            disposable?.dispose()
                            disposable = isOnMyListSingle.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onSuccess = MenuDialogActionHandler(holder, option, this))

                            // The listener and spinner are set right after subscribing; because
                            // results are delivered through the main-thread scheduler, they cannot
                            // arrive before this synchronous bind runs.
                            holder.itemView.setOnClickListener(null)
                            holder.bind(option.getMenuOption(null))
                        }

                        is DialogAction.Share -> {
                            holder.bind(option.getMenuOption())
                        }

                        is DialogAction.Download -> holder.bind(option.getMenuOption(if (VHXApplication.preferences.isLoggedIn) downloadState else null))

                        is DialogAction.Remove -> holder.bind(option.getMenuOption(itemContext.item))

	                    is DialogAction.SetReminder -> {
		                    holder.bind(option.getMenuOption())
	                    }
                    }
                }
            }
        }

        /**
         * Recycling any row, header or option, disposes the single shared subscription, including
         * a MyList request that is still pending.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)

            disposable?.dispose()
        }

        /**
         * Position 0 is always the header, and every other position is an option row.
         */
        override fun getItemViewType(position: Int): Int = if (position == 0) HEADER else OPTION
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconImageView = itemView.findViewById<ImageView>(R.id.dialog_item_options_button_icon)
        private val labelTextView = itemView.findViewById<TextView>(R.id.dialog_item_options_button_label)
        private val spinnerView = itemView.findViewById<ProgressBar>(R.id.dialog_item_spinner)

        /**
         * The spinner and the icon are mutually exclusive. A non-spinner option with id 0 clears
         * the image rather than leaving a stale icon from a recycled row.
         */
        fun bind(option: DialogAction.MenuOption) {
            val spinnerId = DialogAction.MyList.SPINNER
            if (option.iconResourceId == spinnerId) {
                iconImageView.visibility = View.GONE
                spinnerView.visibility = View.VISIBLE
            } else {
                spinnerView.visibility = View.GONE
                iconImageView.visibility = View.VISIBLE

                // The drawable is tinted with the theme's primaryTextColor, so the icons follow
                // the current theme.
                val icon = if (option.iconResourceId != 0) ThemeManager.getTintedDrawable(
                    itemView.context,
                    option.iconResourceId,
                    ThemeManager.getAttributeColor(itemView.context, R.attr.primaryTextColor)
                ) else null

                iconImageView.setImageDrawable(icon)
            }

            // The title is set in both branches, so a loading MyList row still shows its label.
            labelTextView.text = option.title
        }
    }

    private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.getSiteApiClient()
    private var disposable: Disposable? = null
    /**
     * The callback is set by showFor after construction and is not stored in the arguments bundle.
     */
    var onOptionSelectedCallback: ((action: DialogAction<*>) -> Unit)? = null

    companion object {

        /**
         * These are the keys that showFor writes and loadArgs reads; both sides must agree on
         * them.
         */
        private const val ITEM_ID_ARG_KEY = "ItemOptionsDialog.Item.Id"
        private const val ITEM_TYPE_ARG_KEY = "ItemOptionsDialog.Item.Type"
        private const val OPTIONS_ARG_KEY = "ItemOptionsDialog.Options"
        private const val CONTEXT_PARENT_KEY = "ItemOptionsDialog.ContextParent"
        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"

        /**
         * Type codes stored in the arguments; loadArgs maps each of them back to an API request.
         */
        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2
        private const val LIVE_EVENT_TYPE = 3

        /**
         * Show item actions dialog for given [itemContext]
         *
         * @param context the context that requested the dialog
         * @param withActions the actions that will be displayed in the dialog
         * @param onActionSelectedCallback callback that will be called when an action is selected in the dialog
         *
         * @return the dialog that was constructed
         * */
        fun showFor(
            context: Context,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action>,
            onActionSelectedCallback: (selectedAction: ItemActionsController.Action) -> Unit
        ): ItemActionsDialog {

            // The id and the type code come from the extracted item, not from the item held in the
            // context.
            val item = itemContext.item.extractRealItem()

            // Each controller action maps to exactly one DialogAction, and the when covers all
            // five of them.
            val actions = withActions.map {
                when (it) {
                    ItemActionsController.Action.MY_LIST -> DialogAction.MyList
                    ItemActionsController.Action.DOWNLOAD -> DialogAction.Download
                    ItemActionsController.Action.SET_REMINDER -> DialogAction.SetReminder
                    ItemActionsController.Action.SHARE -> DialogAction.Share
                    ItemActionsController.Action.REMOVE -> DialogAction.Remove
                }
            }

            val dialog = ItemActionsDialog()

            dialog.arguments = Bundle().apply {
                putLong(ITEM_ID_ARG_KEY, item.id)
                when (item) {
                    is OttVideo -> putInt(ITEM_TYPE_ARG_KEY, VIDEO_TYPE)
                    is tv.vhx.api.models.collection.Collection -> putInt(ITEM_TYPE_ARG_KEY, COLLECTION_TYPE)
                    is LiveEvent -> putInt(ITEM_TYPE_ARG_KEY, LIVE_EVENT_TYPE)
                    else -> putInt(ITEM_TYPE_ARG_KEY, PURCHASE_TYPE)
                }
                putParcelable(CONTEXT_PARENT_KEY, itemContext.parent)
                // Only the integer identifiers are stored, and loadArgs turns them back with
                // DialogAction.fromIdentifier.
                putIntArray(OPTIONS_ARG_KEY, actions.map { it.identifier }.toIntArray())
            }

            dialog.onOptionSelectedCallback = ShowForOptionCallback(onActionSelectedCallback = onActionSelectedCallback)

            // The dialog is shown only when the context resolves to an AppCompatActivity.
            // Otherwise a NullPointerException is logged and the unshown dialog is still returned.
            val fragmentManager = (context.getAsActivity() as? AppCompatActivity)?.supportFragmentManager
            if (fragmentManager != null) {
                dialog.show(fragmentManager, ITEM_OPTIONS_DIALOG_KEY)
            } else {
                AnalyticsClient.logException(NullPointerException())
            }

            return dialog
        }

        /**
         * Show the item actions dialog for given [itemContext]
         *
         * @param withActions the actions that will be displayed in the dialog
         * @param onAction optionally define a callback that will be called when an action is selected
         * @param onAccessDenied optionally define a callback that will be called when trying to perform an action, but the requesting user does not have access.
         *
         * @return the dialog that was constructed
         * */
        fun showActionsDialog(
            context: Context,
            itemActionsController: ItemActionsController,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action> = ItemActionsController.getUnlockedActions(itemContext),
            onAction: ((selectedAction: ItemActionsController.Action) -> Unit)? = null,
            onAccessDenied: ((accessDenied: AccessResult.AccessDenied) -> Unit)? = null
        ): ItemActionsDialog {
            // This wraps the caller's optional callbacks together with the controller and context
            // into ShowActionsDialogCallback, so the selection is routed through them. The action
            // list defaults to ItemActionsController.getUnlockedActions for the item.
            return showFor(
                context = context,
                itemContext = itemContext,
                withActions = withActions,
                onActionSelectedCallback = ShowActionsDialogCallback(itemActionsController, context, itemContext, onAction, onAccessDenied)
            )
        }
    }
}
