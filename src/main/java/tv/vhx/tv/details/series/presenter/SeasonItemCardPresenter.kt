/*
 * Draws episode cards for a season grid from CardItem.Item values. The private constructor plus
 * the lazy instance mean callers share one presenter. Each bind rebuilds the view binding from the
 * view.
 */
package tv.vhx.tv.details.series.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.databinding.TvSeasonItemBinding
import tv.vhx.tv.presenter.CardPresenter

/** Draws an episode of a season: thumbnail, title and description. */
class SeasonItemCardPresenter private constructor() : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val binding = TvSeasonItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Made focusable so that D-pad navigation can land on the card.
        binding.root.isFocusable = true
        return ViewHolder(binding.root)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Other card kinds, such as view all, are skipped and nothing is bound.
        val itemContext = (item as? CardPresenter.CardItem.Item)?.itemContext ?: return
        val binding = TvSeasonItemBinding.bind(viewHolder.view)
        binding.imageCardView.bind(itemContext, ThumbnailType.DEFAULT)
        binding.title.text = itemContext.item.title
        binding.description.text = itemContext.item.description
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Asks the image card view to clear what bind set, so a recycled card starts without the
        // old thumbnail.
        TvSeasonItemBinding.bind(viewHolder.view).imageCardView.clear()
    }

    companion object {
        /**
         * Created on first use and shared by every grid that draws episodes.
         */
        val instance by lazy { SeasonItemCardPresenter() }
    }
}
