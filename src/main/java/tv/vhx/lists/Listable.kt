package tv.vhx.lists

/** A row of a paged list: an item, or the empty-state message. */
sealed class Listable {
    data class Item(val item: com.valrebex.player.ott.models.Item) : Listable()
    object EmptyState : Listable()
}
