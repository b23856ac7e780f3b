package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.product.OTTProduct

/** A page of products (`{"products": [...], "pagination": {...}}`). */
class ProductsPage(
    @SerializedName("products") override val items: List<OTTProduct>,
    pagination: Pagination
) : ItemsPage<OTTProduct>(pagination)
