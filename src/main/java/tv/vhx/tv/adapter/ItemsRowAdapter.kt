/*
 * Holds a Leanback row of CardItems and applies each new list through CardItemDiffCallback. Only
 * the cards that changed are inserted, removed or rebound, rather than the whole row being reset.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SinglePresenterSelector
import tv.vhx.tv.presenter.CardPresenter.CardItem

/**
 * An [ArrayObjectAdapter] that compares [CardItem]s for the purposes of calculating updates.
 */
class ItemsRowAdapter : ArrayObjectAdapter {

    companion object {
        const val VIEW_ALL_POSITION = 10
    }

    constructor(presenterSelector: PresenterSelector) : super(presenterSelector)

    /**
     * Wraps the one presenter so that every card in the row uses it.
     */
    constructor(presenter: Presenter) : this(SinglePresenterSelector(presenter))

    fun setItems(items: List<CardItem>) {
        setItems(items, CardItemDiffCallback)
    }
}
