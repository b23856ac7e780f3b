/*
 * Tells DiffUtil how to compare purchase dialog sections when the list updates. Two sections match
 * only when they are the same subtype. Header, option and details sections are then keyed by their
 * product. The more-options header carries no data, so any two of them count as the same item with
 * the same content.
 */
package tv.vhx.ui.product

import androidx.recyclerview.widget.DiffUtil
import tv.vhx.util.diff.GenericItemCallback

object PurchaseDialogSectionDiffCallback : DiffUtil.ItemCallback<PurchaseDialogSection>() {

    /**
     * Mixed subtypes fall through to false, so a section that changes kind is handled as a removal
     * plus an insertion.
     */
    override fun areItemsTheSame(oldItem: PurchaseDialogSection,
                                 newItem: PurchaseDialogSection): Boolean {
        return if (oldItem is PurchaseDialogSection.ItemHeader && newItem is PurchaseDialogSection.ItemHeader) {
            GenericItemCallback.areItemsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product)
        } else if (oldItem is PurchaseDialogSection.ProductOption && newItem is PurchaseDialogSection.ProductOption) {
            GenericItemCallback.areItemsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product)
        } else if (oldItem is PurchaseDialogSection.PurchaseDetails && newItem is PurchaseDialogSection.PurchaseDetails) {
            GenericItemCallback.areItemsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product)
        } else if (oldItem is PurchaseDialogSection.MoreOptionsHeader && newItem is PurchaseDialogSection.MoreOptionsHeader) {
            true
        } else false
    }

    /**
     * Called only for items already matched. Beyond the product's own content check, the whole
     * access info must also be equal, so any change outside the product still triggers a rebind.
     */
    override fun areContentsTheSame(oldItem: PurchaseDialogSection,
                                    newItem: PurchaseDialogSection): Boolean {
        return if (oldItem is PurchaseDialogSection.ItemHeader && newItem is PurchaseDialogSection.ItemHeader) {
            GenericItemCallback.areContentsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product) && oldItem.productAccessInfo == newItem.productAccessInfo
        } else if (oldItem is PurchaseDialogSection.ProductOption && newItem is PurchaseDialogSection.ProductOption) {
            GenericItemCallback.areContentsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product) && oldItem.productAccessInfo == newItem.productAccessInfo
        } else if (oldItem is PurchaseDialogSection.PurchaseDetails && newItem is PurchaseDialogSection.PurchaseDetails) {
            GenericItemCallback.areContentsTheSame(oldItem.productAccessInfo.product, newItem.productAccessInfo.product) && oldItem.productAccessInfo == newItem.productAccessInfo
        } else if (oldItem is PurchaseDialogSection.MoreOptionsHeader && newItem is PurchaseDialogSection.MoreOptionsHeader) {
            true
        } else false
    }
}
