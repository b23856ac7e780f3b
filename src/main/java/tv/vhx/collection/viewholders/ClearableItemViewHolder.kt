/*
 * Base RecyclerView view holder whose subclasses must each implement clear().
 */
package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ClearableItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    abstract fun clear()

}
