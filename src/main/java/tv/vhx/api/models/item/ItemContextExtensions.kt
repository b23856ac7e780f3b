package tv.vhx.api.models.item

import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/** True when the user may not watch the item, so a lock is shown on it. */
fun ItemContext<*>.isLocked(): Boolean = !AccessController.canWatch(this)
