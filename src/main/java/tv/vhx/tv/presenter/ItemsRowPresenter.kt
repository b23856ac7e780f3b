/*
 * Provides one shared row presenter that zooms focused cards slightly, has no shadow or select
 * dimming, and uses the shared ItemsRowHeaderPresenter for headers.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter

/** Draws rows of cards under an [ItemsRowHeaderPresenter] header. */
class ItemsRowPresenter private constructor() : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false) {

    init {
        headerPresenter = ItemsRowHeaderPresenter
        shadowEnabled = false
        selectEffectEnabled = false
    }

    companion object {
        private val presenter by lazy { ItemsRowPresenter() }

        fun getInstance(): ItemsRowPresenter = presenter
    }
}
