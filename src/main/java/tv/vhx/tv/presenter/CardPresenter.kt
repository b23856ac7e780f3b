/*
 * Renders cards for rows. One presenter is made per Config and shared through getInstance, and
 * that config fixes the size of every card it draws. onCreateViewHolder sizes the image and the
 * title to the thumbnail shape in dp, and onBindViewHolder fills the thumbnail and title by the
 * kind of item, clearing the old thumbnail first.
 */
package tv.vhx.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.view.ListItemThumbnailView
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection
import com.valrebex.player.ott.models.Item as OttItem

/** Draws a [CardItem] as a thumbnail of the configured shape with its title. */
class CardPresenter private constructor(private val config: Config) : Presenter() {

    /**
     * A data class, so equal configs map to the same shared presenter.
     */
    data class Config(val thumbnailType: ThumbnailType? = ThumbnailType.DEFAULT)

    sealed class CardItem {
        class Item(val itemContext: ItemContext<OttItem>) : CardItem()
        sealed class ViewAll : CardItem() {
            class Parent(val item: OttItem) : ViewAll()
            class Search(val contentType: ItemsPagingSourceFactory.ContentType.Search) : ViewAll()
        }
        object Placeholder : CardItem()
        object EmptyItem : CardItem()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_card_item, parent, false)
        val density = view.resources.displayMetrics.density
        // Sizes are in dp: vertical 150x225, square 180x180, and anything else, including null,
        // 240x135.
        val (width, height) = when (config.thumbnailType) {
            ThumbnailType.VERTICAL, ThumbnailType.VERTICAL_FEATURED -> 150 to 225
            ThumbnailType.SQUARE -> 180 to 180
            else -> 240 to 135
        }
        view.findViewById<View>(R.id.imageContainer).layoutParams.apply {
            // On a screen of density 2.0 the default 240x135 becomes 480x270 pixels.
            this.width = (width * density).toInt()
            this.height = (height * density).toInt()
        }
        // The title is kept to the image's width.
        view.findViewById<View>(R.id.title).layoutParams.width = (width * density).toInt()
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val thumbnail = viewHolder.view.findViewById<ListItemThumbnailView>(R.id.imageCardView)
        val title = viewHolder.view.findViewById<TextView>(R.id.title)
        // Clearing first stops a recycled view from showing another item's image when the new item
        // draws none, such as a view-all card.
        thumbnail.clear()
        title.text = when (item) {
            is CardItem.Item -> {
                thumbnail.bind(item.itemContext, config.thumbnailType ?: ThumbnailType.DEFAULT)
                item.itemContext.item.title
            }
            is CardItem.ViewAll -> viewHolder.view.context.getString(R.string.browse_row_see_more_text)
            is PurchaseDialogSection.ProductOption -> item.productAccessInfo.product.title
            else -> null
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.findViewById<ListItemThumbnailView>(R.id.imageCardView).clear()
    }

    companion object {
        private val instances = HashMap<Config, CardPresenter>()

        fun getInstance(config: Config = Config()): CardPresenter = instances.getOrPut(config) { CardPresenter(config) }
    }
}
