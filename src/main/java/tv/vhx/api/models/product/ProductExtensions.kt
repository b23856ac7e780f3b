/*
 * Derives values from an OTTProduct: its product type from the tier, its rental period in days,
 * the SKUs for the current device's store, and its preorder state and formatted release date.
 */
package tv.vhx.api.models.product

import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.DateUtils
import tv.vhx.util.Device

val OTTProduct.type: ProductType
    get() {
        // A free tier wins even when a level is also set. A product with no tier, or with neither
        // tier value set, counts as TVOD.
        return if (tier?.free == true) ProductType.FREE_SUBSCRIPTION
        else if (tier?.level != null) ProductType.SUBSCRIPTION
        else ProductType.TVOD
    }

val OTTProduct.rentalAccessPeriodInDays: Long?
    get() {
        return rentalAccessPeriodInSeconds?.run {
            // toDays truncates, so 259199 seconds gives 2 days.
            TimeUnit.SECONDS.toDays(this)
        }
    }

val OTTProduct.platformSkus
    get() = PlatformSkus(
        buySku = if (Device.isFireTv()) skus?.amazonPurchase
        else skus?.googlePurchase,
        rentSku = if (Device.isFireTv()) skus?.amazonRental
        else skus?.googleRental
    )

val OTTProduct.isPreorder: Boolean
    get() {
        return preOrder.enabled
    }

val OTTProduct.formattedReleaseDate: String?
    get() {
        // A formatting exception is logged and yields null, the same result as having no release
        // date.
        try {
            return preOrder.releaseDate?.let {
                DateUtils.getPreOrderFormattedTime(it)
            }
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
        return null
    }
