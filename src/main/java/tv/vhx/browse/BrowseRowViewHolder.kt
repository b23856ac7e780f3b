/*
 * Base holder for one browse row. It owns a nested list backed by a BrowseRowItemsAdapter and a
 * title that, when tapped, reports the row's category as an ItemSelected action. bind starts a
 * coroutine in lifecycleScope that passes each list emitted by the row's items source to the
 * adapter. clear and the next bind cancel that collection, so a reused holder stops feeding the
 * previous row's data.
 */
package tv.vhx.browse

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

abstract class BrowseRowViewHolder(
    itemView: View,
    private val lifecycleScope: CoroutineScope,
    internal val rowItemsAdapter: BrowseRowItemsAdapter,
    internal var onActionListener: ((BrowseAction) -> Unit)? = null,
) : RecyclerView.ViewHolder(itemView) {

    private var job: Job? = null
    protected var itemContext: ItemContext<Item>? = null
    val rowList: RecyclerView = itemView.findViewById(R.id.browse_row_list)
    val title: TextView? = itemView.findViewById(R.id.browse_list_cell_title)

    init {
        rowList.run {
            // A fixed size lets the nested list avoid laying itself out again when only its
            // contents change.
            setHasFixedSize(true)
            adapter = rowItemsAdapter
        }

        title?.run {
            val debounceClickDelay = TimeUnit.SECONDS.toMillis(1)

            setOnClickListener {
                // On mobile the title stops taking clicks for one second after a tap, which drops
                // repeated taps in that window.
                if (Device.isMobile()) {
                    this.isClickable = false
                    this.postDelayed({ this.isClickable = true }, debounceClickDelay)
                }
                itemContext?.let { onActionListener?.invoke(BrowseAction.ItemSelected(it)) }
            }
        }
    }

    open fun bind(categoryRow: BrowseRow.CategoryRow) {
        itemContext = ItemContext(categoryRow.category)
        title?.text = categoryRow.category.title

        // Cancelling first leaves a single collector writing to the adapter.
        this.job?.cancel()
        this.job = lifecycleScope.launch {
            categoryRow.itemsSource.flow.collect { data ->
                rowItemsAdapter.submitData(data)
            }
        }
    }

    fun clear() {
        itemContext = null
        title?.text = null
        job?.cancel()
    }

    fun isFeatured(): Boolean {
        // Returns false when no row is bound or the bound item is not a Collection.
        return (itemContext?.item as? Collection)?.isFeatured == true
    }
}
