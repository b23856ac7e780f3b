/*
 * Thumbnail shapes with their width-to-height ratio, for example 16/9 ≈ 1.78 for DEFAULT and 2/3 ≈
 * 0.67 for VERTICAL.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/** Shape of the thumbnails shown for a collection's items. */
enum class ThumbnailType(val aspectRatio: Float, val cellWidthModifier: Float) {
    @SerializedName("default") DEFAULT(16f / 9f, 1f),
    @SerializedName("square") SQUARE(1f, 0.6f),
    @SerializedName("vertical") VERTICAL(2f / 3f, 0.5f),
    @SerializedName("vertical_featured") VERTICAL_FEATURED(2f / 3f, 1f);

    class Converter {
        /**
         * Matches the constant name, not the JSON name: VERTICAL gives VERTICAL, vertical gives
         * null.
         */
        fun fromString(string: String?): ThumbnailType? = values().find { it.name == string }

        fun toString(thumbnailType: ThumbnailType?): String? = thumbnailType?.name
    }
}
