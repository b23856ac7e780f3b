/*
 * Lets a whole list of settings options be appended in one call, after the existing entries.
 */
package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** An [ArrayObjectAdapter] of settings options. */
class Adapter<T>(presenter: Presenter) : ArrayObjectAdapter(presenter) {
    fun addAll(items: List<T>) = addAll(size(), items)
}
