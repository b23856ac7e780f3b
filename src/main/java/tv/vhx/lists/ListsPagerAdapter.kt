/*
 * Turns each given adapter into one page. Every page is a plain vertical RecyclerView, and binding
 * a position attaches the adapter at that index. Tab gives the title for each position in the same
 * order.
 */
package tv.vhx.lists

import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/** The pages of the Lists tab, one list of [pages] for each [Tab]. */
class ListsPagerAdapter(private val pages: List<RecyclerView.Adapter<*>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class Tab(@StringRes val title: Int) {
        MY_LIST(R.string.general_section_my_list_text),
        OFFLINE(R.string.library_tabs_downloads_title_text),
        PURCHASES(R.string.library_tabs_purchases_title_text)
    }

    override fun getItemCount() = pages.size

    /**
     * ViewPager2 requires pages that fill it, hence MATCH_PARENT. The empty object body exists
     * because ViewHolder is abstract.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(parent.context)
        }
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as RecyclerView).adapter = pages[position]
    }
}
