package tv.vhx.tv.details.series.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter

/** Lays out a season's episodes in three columns, without shadows. */
class SeasonItemsGridPresenter : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false) {

    init {
        numberOfColumns = 3
        shadowEnabled = false
    }
}
