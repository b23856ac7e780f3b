/*
 * Shows or hides a badge view, doing nothing when the view is null.
 */
package tv.vhx.interactors.locks

import android.view.View

object LocksInteractor {

    fun show(badgeView: View?, show: Boolean) {
        badgeView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
