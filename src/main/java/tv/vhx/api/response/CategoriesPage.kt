/*
 * Gson reads the list under categories, and items exposes it to the generic ItemsPage.
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection

/** A page of the site's categories (`{"categories": [...], "pagination": {...}}`). */
class CategoriesPage(
    @SerializedName("categories") val categories: List<Collection>,
    pagination: Pagination
) : ItemsPage<Collection>(pagination) {
    /**
     * Gives the ItemsPage base the same list as categories.
     */
    override val items: List<Collection>
        get() = categories
}
