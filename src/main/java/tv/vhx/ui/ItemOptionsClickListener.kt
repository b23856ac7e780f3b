package tv.vhx.ui

import android.os.SystemClock
import android.view.View

/** Passes a click on an option to [callback], ignoring clicks that come within [debounceMillis] of the last one. */
class ItemOptionsClickListener(
    private val view: View,
    private val debounceMillis: Long,
    private val dialogAction: ItemActionsDialog.DialogAction<*>,
    private val callback: (ItemActionsDialog.DialogAction<*>) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val lastClick = view.getTag(dialogAction.id) as? Long
        val now = SystemClock.elapsedRealtime()
        if (lastClick != null && now - lastClick < debounceMillis) return
        view.setTag(dialogAction.id, now)
        callback(dialogAction)
    }
}
