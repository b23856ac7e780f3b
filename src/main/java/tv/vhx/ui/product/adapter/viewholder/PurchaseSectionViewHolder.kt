/*
 * Holds the three RecyclerView rows of the phone purchase screen. Each holder is bound with a
 * ProductAccessInfo or a position. Clicks go through callbacks given at construction: opening a
 * product, starting a buy or a rent, or showing more options.
 */
package tv.vhx.ui.product.adapter.viewholder

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.PurchaseMoreOptionsButtonBinding
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext

/** The phone purchase screen's rows: a product, its buy/rent buttons, and the button showing the other products. */
sealed class PurchaseSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    class ItemViewHolder(view: View, private val onSelected: (ItemContext<*>) -> Unit) : PurchaseSectionViewHolder(view) {
        fun bind(productAccessInfo: ProductAccessInfo, isHeader: Boolean = false) {
            itemView.findViewById<TextView>(R.id.title).text = productAccessInfo.product.title
            // A header row still gets a listener, but it does nothing, so only option rows open
            // their product.
            itemView.setOnClickListener { if (!isHeader) onSelected(ItemContext(productAccessInfo.product)) }
        }
    }

    class PurchaseDetailsViewHolder(
        view: View,
        private val onPurchase: (PurchaseType, ProductAccessInfo) -> Unit
    ) : PurchaseSectionViewHolder(view) {
        fun bind(productAccessInfo: ProductAccessInfo) {
            itemView.findViewById<TextView>(R.id.buy_button).apply {
                // Each button shows only when the store has a matching offer, and its label
                // includes that offer's price.
                isVisible = productAccessInfo.buyInApp != null
                text = productAccessInfo.buyInApp?.let { VHXApplication.getString(R.string.product_buy_text, it.price) }
                setOnClickListener { onPurchase(PurchaseType.BUY, productAccessInfo) }
            }
            itemView.findViewById<TextView>(R.id.rent_button).apply {
                isVisible = productAccessInfo.rentInApp != null
                text = productAccessInfo.rentInApp?.let { VHXApplication.getString(R.string.product_rent_text, it.price) }
                setOnClickListener { onPurchase(PurchaseType.RENT, productAccessInfo) }
            }
        }
    }

    class MoreOptionsViewHolder(view: View, private val onShowMore: (Int) -> Unit) : PurchaseSectionViewHolder(view) {
        fun bind(position: Int) {
            // The label is fixed, and unlike the TV holder this row has no expanded text.
            PurchaseMoreOptionsButtonBinding.bind(itemView).moreOptionsLabel.setText(R.string.purchase_more_options_text)
            // The click reports the position passed to bind, not the holder's current adapter
            // position.
            itemView.setOnClickListener { onShowMore(position) }
        }
    }
}
