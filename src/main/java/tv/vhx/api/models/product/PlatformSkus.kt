/*
 * Holds the buy and rent SKUs chosen for a single store.
 */
package tv.vhx.api.models.product

data class PlatformSkus(
    val buySku: String? = null,
    val rentSku: String? = null
) {
    /**
     * The product is available if at least one of the two SKUs is set.
     */
    fun isAvailable() = (buySku ?: rentSku) != null
}
