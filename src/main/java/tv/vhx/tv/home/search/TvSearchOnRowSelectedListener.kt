package tv.vhx.tv.home.search

import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxSection
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.presenter.CardPresenter

class TvSearchOnRowSelectedListener : OnItemViewSelectedListener {

    private var lastSection: VxSection? = null

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val section = when ((item as? CardPresenter.CardItem.Item)?.itemContext?.item) {
            is OttVideo -> VxSection.Video
            is Collection -> VxSection.Collection
            else -> {
                // If the selected item isn't recognized or the view holder is not for a specific item (such as loading
                // indicator) we don't want to do anything
                return
            }
        }

        if (section != lastSection) {
            // Save the selected section before sending the event to update it every time the section changes
            lastSection = section
            AnalyticsClient.sendEvent(BigPictureEvent.SearchSectionSelected(section))
        }
    }
}
