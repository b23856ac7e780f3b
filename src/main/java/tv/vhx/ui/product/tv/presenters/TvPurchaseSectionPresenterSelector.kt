/*
 * Maps purchase dialog sections to Leanback presenters. The item header, purchase details and
 * more-options header sections each get their own presenter with its own layout. Every other item
 * goes to a presenter that hands creation and binding to the shared card presenter. All four
 * presenters share the one action handler given to the selector, and they turn view events into
 * adapter actions: an option was selected, or buy or rent was pressed. A common base class
 * inflates the layout and binds only when the types match, so each subclass supplies just a
 * layout, a view-holder factory and a bind step.
 */
package tv.vhx.ui.product.tv.presenters

import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter
import tv.vhx.ui.product.adapter.viewholder.PurchaseType
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvItemHeaderViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvMoreOptionsViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvPurchaseDetailsViewHolder

class TvPurchaseSectionPresenterSelector(
    actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit
) : PresenterSelector() {

    /**
     * Each presenter is built once per selector and reused for every item, and each one reports
     * through the same action handler.
     */
    private val itemHeaderPresenter = ItemHeaderPresenter(actionHandler)
    private val purchaseDetailsPresenter = PurchaseDetailsPresenter(actionHandler)
    private val moreOptionsPresenter = MoreOptionsPresenter(actionHandler)
    private val productOptionPresenter = ProductOptionPresenter(actionHandler)

    /**
     * Any item that matches none of the three named section types, null included, gets the product
     * option presenter. A ProductOption section, for example, falls to the else branch.
     */
    override fun getPresenter(item: Any?): Presenter {
        return when (item) {
            is PurchaseDialogSection.ItemHeader -> itemHeaderPresenter
            is PurchaseDialogSection.PurchaseDetails -> purchaseDetailsPresenter
            is PurchaseDialogSection.MoreOptionsHeader -> moreOptionsPresenter
            else -> productOptionPresenter
        }
    }

    /**
     * Returns the same four instances that getPresenter hands out, so the set of presenters stays
     * fixed for the life of the selector.
     */
    override fun getPresenters(): Array<Presenter> {
        return arrayOf(itemHeaderPresenter, purchaseDetailsPresenter, moreOptionsPresenter, productOptionPresenter)
    }

    /**
     * T is the view holder type and X is the section type that bindViewHolder receives. The base
     * bind step casts to them and skips any item that is not an X.
     */
    abstract class PurchaseSectionPresenter<T : Presenter.ViewHolder, X : PurchaseDialogSection> : Presenter() {

        abstract val actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit

        abstract fun createViewHolder(itemView: View): Presenter.ViewHolder

        abstract fun bindViewHolder(viewHolder: T, section: X)

        @LayoutRes
        abstract fun getLayoutResourceId(): Int

        /**
         * Inflates the subclass layout into the parent and wraps it through createViewHolder. A
         * subclass that builds its views some other way must override this method.
         */
        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            return createViewHolder(parent.inflate(getLayoutResourceId()))
        }

        // Binds only when both a view holder and a purchase section are present
        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
            (viewHolder as T?)?.let { vh -> (item as? X)?.let { section -> bindViewHolder(vh, section) } }
        }

        /**
         * Nothing is cleared on unbind, so a holder keeps its last bound content until it is bound
         * again.
         */
        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}
    }

    class ItemHeaderPresenter(
        override val actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit
    ) : PurchaseSectionPresenter<TvItemHeaderViewHolder, PurchaseDialogSection.ItemHeader>() {

        override fun createViewHolder(itemView: View): Presenter.ViewHolder {
            // Whatever the header holder passes back is reported as an OptionSelected action.
            return TvItemHeaderViewHolder(itemView) { actionHandler.invoke(AbstractProductPurchaseAdapter.Action.OptionSelected(it)) }
        }

        override fun getLayoutResourceId(): Int {
            return R.layout.tv_purchase_product_details_layout
        }

        override fun bindViewHolder(viewHolder: TvItemHeaderViewHolder, section: PurchaseDialogSection.ItemHeader) {
            viewHolder.bind(section.productAccessInfo)
        }
    }

    class ProductOptionPresenter(
        override val actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit
    ) : PurchaseSectionPresenter<Presenter.ViewHolder, PurchaseDialogSection.ProductOption>() {

        /**
         * The option views are created and bound by the card presenter's shared instance, not by a
         * layout of this presenter's own.
         */
        private val cardPresenter = CardPresenter.getInstance()

        override fun createViewHolder(itemView: View): Presenter.ViewHolder {
            return Presenter.ViewHolder(itemView)
        }

        // Views are created by the card presenter, so no layout is inflated here
        override fun getLayoutResourceId(): Int {
            // This -1 never reaches inflation, because onCreateViewHolder below is overridden and
            // skips the base inflate step.
            return -1
        }

        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            return cardPresenter.onCreateViewHolder(parent)
        }

        override fun bindViewHolder(viewHolder: Presenter.ViewHolder, section: PurchaseDialogSection.ProductOption) {
            // The card is bound first, and then a click listener that captures the current section
            // is set. A recycled card therefore reports the product it shows now.
            cardPresenter.onBindViewHolder(viewHolder, section)
            cardPresenter.setOnClickListener(viewHolder) {
                // A click wraps the section's product in an ItemContext and reports it as
                // OptionSelected.
                actionHandler(
                    AbstractProductPurchaseAdapter.Action.OptionSelected(
                        ItemContext(section.productAccessInfo.product)
                    )
                )
            }
        }
    }

    class MoreOptionsPresenter(
        override val actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit
    ) : PurchaseSectionPresenter<TvMoreOptionsViewHolder, PurchaseDialogSection.MoreOptionsHeader>() {

        override fun createViewHolder(itemView: View): Presenter.ViewHolder {
            // This holder takes no callback, so the action handler is not wired into the
            // more-options view here.
            return TvMoreOptionsViewHolder(itemView)
        }

        override fun getLayoutResourceId(): Int {
            return R.layout.tv_purchase_more_options_button
        }

        override fun bindViewHolder(viewHolder: TvMoreOptionsViewHolder, section: PurchaseDialogSection.MoreOptionsHeader) {
            // Only the section's state is passed on, and the holder decides how to show it.
            viewHolder.bind(section.state)
        }
    }

    class PurchaseDetailsPresenter(
        override val actionHandler: (AbstractProductPurchaseAdapter.Action) -> Unit
    ) : PurchaseSectionPresenter<TvPurchaseDetailsViewHolder, PurchaseDialogSection.PurchaseDetails>() {

        /**
         * Turns the holder's purchase type into the matching action and passes the access info
         * through: BUY gives PurchaseOptionPressed.Buy and RENT gives Rent. Because the when is an
         * expression, it must cover every PurchaseType, so a new type needs a branch here.
         */
        override fun createViewHolder(itemView: View) = TvPurchaseDetailsViewHolder(itemView) { purchaseType, productAccessInfo ->
            actionHandler.invoke(
                when (purchaseType) {
                    PurchaseType.BUY -> AbstractProductPurchaseAdapter.Action.PurchaseOptionPressed.Buy(productAccessInfo)
                    PurchaseType.RENT -> AbstractProductPurchaseAdapter.Action.PurchaseOptionPressed.Rent(productAccessInfo)
                }
            )
        }

        override fun getLayoutResourceId(): Int {
            return R.layout.tv_purchase_details_layout
        }

        override fun bindViewHolder(viewHolder: TvPurchaseDetailsViewHolder, section: PurchaseDialogSection.PurchaseDetails) {
            // The details presenter and the header presenter both bind from the section's
            // productAccessInfo.
            viewHolder.bind(section.productAccessInfo)
        }
    }
}
