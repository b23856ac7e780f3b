/*
 * Builds the tab row in code, with one TextView per enum constant in declaration order, and keeps
 * the views in a map for selection and badges. Selecting a tab marks only that view as selected
 * and then notifies the listener. The map is emptied when the view is destroyed, so badge calls
 * made before the next onCreateView change nothing.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tv.vhx.R

/** The phone's bottom tab bar: one tab per [HomeTabBarItem], a dot on a tab with news. */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(@StringRes val titleRes: Int) {
        BROWSE(R.string.home_tabs_browse_title_text),
        SEARCH(R.string.home_tabs_search_title_text),
        LISTS(R.string.home_tabs_lists_title_text),
        PROFILE(R.string.home_tabs_profile_title_text);

        companion object {
            /**
             * Exact, case-sensitive match on the constant name; null for an unknown name.
             */
            fun findByName(name: String) = values().firstOrNull { it.name == name }
        }
    }

    var onTabSelectedListener: ((HomeTabBarItem) -> Unit)? = null

    var selectedTabItem: HomeTabBarItem? = null
        private set

    private val tabViews = mutableMapOf<HomeTabBarItem, TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.dark_background))
            HomeTabBarItem.values().forEach { item ->
                addView(TextView(context).apply {
                    setText(item.titleRes)
                    gravity = Gravity.CENTER
                    // A color state list, so the text color follows the isSelected flag set in
                    // selectTabItem.
                    setTextColor(ContextCompat.getColorStateList(context, R.color.tab_text_color))
                    setOnClickListener { selectTabItem(item) }
                    tabViews[item] = this
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        }

    override fun onDestroyView() {
        tabViews.clear()
        super.onDestroyView()
    }

    /**
     * Fires the listener even when the tab was already selected. With no views yet, only the field
     * and the listener are affected.
     */
    fun selectTabItem(item: HomeTabBarItem) {
        selectedTabItem = item
        tabViews.forEach { (tab, view) -> view.isSelected = tab == item }
        onTabSelectedListener?.invoke(item)
    }

    fun showNotificationBadge(item: HomeTabBarItem) =
        tabViews[item]?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.notification_badge, 0)

    /**
     * Clears all four compound drawables, not only the badge.
     */
    fun hideNotificationBadge(item: HomeTabBarItem) =
        tabViews[item]?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
}
