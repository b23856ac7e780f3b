package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/** A downloadable extra (PDF, audio...) attached to a collection or product. */
class ExtraFile : Item {
    @SerializedName("id") override var id = 0L
    @SerializedName("title") override var title: String? = null
    @SerializedName("description") override var description: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
}
