package tv.vhx.ui.item.action

/** What a call-to-action button shows. */
interface ICallToAction {
    val label: String
    val iconResourceId: Int
}
