package tv.vhx.api.models.product

/** Kind of a product: free or paid subscription, or a purchase/rental (TVOD). */
enum class ProductType {
    FREE_SUBSCRIPTION,
    SUBSCRIPTION,
    TVOD
}
