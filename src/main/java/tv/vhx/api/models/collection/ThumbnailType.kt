package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/** Shape of the thumbnails shown for a collection's items. */
enum class ThumbnailType {
    @SerializedName("default") DEFAULT,
    @SerializedName("square") SQUARE,
    @SerializedName("vertical") VERTICAL,
    @SerializedName("vertical_featured") VERTICAL_FEATURED;

    class Converter {
        fun fromString(string: String?): ThumbnailType? = values().find { it.name == string }

        fun toString(thumbnailType: ThumbnailType?): String? = thumbnailType?.name
    }
}
