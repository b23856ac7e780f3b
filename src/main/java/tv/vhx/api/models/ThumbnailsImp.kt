package tv.vhx.api.models

import androidx.room.Embedded
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails

/** The images of an item as the API sends them, keyed by aspect ratio. */
data class ThumbnailsImp(
    @Embedded(prefix = "16_9_")
    @SerializedName("16_9") override val video16x9: Thumbnail? = null,
    @Embedded(prefix = "1_1_")
    @SerializedName("1_1") override val video1x1: Thumbnail? = null,
    @Embedded(prefix = "2_3_")
    @SerializedName("2_3") override val video2x3: Thumbnail? = null,
    @Embedded(prefix = "16_6_")
    @SerializedName("16_6") override val video16x6: Thumbnail? = null,
    @Embedded(prefix = "16_14_")
    @SerializedName("16_14") override val video16x14: Thumbnail? = null,
    @Embedded(prefix = "2_3_featured_")
    @SerializedName("2_3_featured") override val video2x3Featured: Thumbnail? = null,
    @Embedded(prefix = "16_9_background_")
    @SerializedName("16_9_background") override val background16x9: Thumbnail? = null,
    @Embedded(prefix = "12_5_logo_")
    @SerializedName("12_5_logo") override val logo12x5: Thumbnail? = null
) : Thumbnails
