/*
 * Holds the leanback Presenter views of the TV purchase screen, mirroring the phone rows: a
 * product header with a details button, the buy and rent buttons, and the more-options button.
 * Each holder binds its layout once at construction and fills it in bind. Purchase and selection
 * clicks go to callbacks given at construction, while the more-options holder only shows the text
 * for its state.
 */
package tv.vhx.ui.product.adapter.viewholder

import android.view.View
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.TvPurchaseDetailsLayoutBinding
import tv.vhx.databinding.TvPurchaseMoreOptionsButtonBinding
import tv.vhx.databinding.TvPurchaseProductDetailsLayoutBinding
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection

/** The TV purchase screen's views: the product, its buy/rent buttons, and the button showing the other products. */
sealed class TvPurchaseSectionViewHolder(view: View) : Presenter.ViewHolder(view) {

    class TvItemHeaderViewHolder(view: View, private val onSelected: (ItemContext<*>) -> Unit) : TvPurchaseSectionViewHolder(view) {
        /**
         * Binding once here avoids repeated view lookups on every bind.
         */
        private val binding = TvPurchaseProductDetailsLayoutBinding.bind(view)

        fun bind(productAccessInfo: ProductAccessInfo) {
            binding.productTitle.text = productAccessInfo.product.title
            // Only the details button opens the product, and the header view itself has no
            // listener.
            binding.productDetailsButton.setOnClickListener { onSelected(ItemContext(productAccessInfo.product)) }
        }
    }

    class TvPurchaseDetailsViewHolder(
        view: View,
        private val onPurchase: (PurchaseType, ProductAccessInfo) -> Unit
    ) : TvPurchaseSectionViewHolder(view) {
        private val binding = TvPurchaseDetailsLayoutBinding.bind(view)

        fun bind(productAccessInfo: ProductAccessInfo) {
            binding.buyButton.apply {
                // A button is hidden when its store offer is missing, and its text is that offer's
                // formatted price.
                isVisible = productAccessInfo.buyInApp != null
                text = productAccessInfo.buyInApp?.let { VHXApplication.getString(R.string.product_buy_text, it.price) }
                setOnClickListener { onPurchase(PurchaseType.BUY, productAccessInfo) }
            }
            binding.rentButton.apply {
                isVisible = productAccessInfo.rentInApp != null
                text = productAccessInfo.rentInApp?.let { VHXApplication.getString(R.string.product_rent_text, it.price) }
                setOnClickListener { onPurchase(PurchaseType.RENT, productAccessInfo) }
            }
        }
    }

    class TvMoreOptionsViewHolder(view: View) : TvPurchaseSectionViewHolder(view) {
        private val binding = TvPurchaseMoreOptionsButtonBinding.bind(view)

        /**
         * EXPANDED shows the fewer-options label, and COLLAPSED shows the more-options label.
         */
        fun bind(state: PurchaseDialogSection.MoreOptionsHeader.State) {
            binding.moreOptionsLabel.setText(
                if (state == PurchaseDialogSection.MoreOptionsHeader.State.EXPANDED) R.string.purchase_fewer_options_text
                else R.string.purchase_more_options_text
            )
        }
    }
}
