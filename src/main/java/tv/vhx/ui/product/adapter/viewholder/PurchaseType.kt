package tv.vhx.ui.product.adapter.viewholder

/** How a product is bought in the store. */
enum class PurchaseType { BUY, RENT }
