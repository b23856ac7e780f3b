/*
 * Keeps a horizontal row of icon tabs matching a ViewPager2. syncWith builds one equal-width
 * ImageView per page and rebuilds the row whenever the pager's adapter reports changes. It also
 * updates the selected tab on page changes and makes tapping a tab switch pages.
 */
package com.valrebex.android.floatingtablayout

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/** A row of icon tabs, one per page of a [ViewPager2] whose adapter is a [TabAdapter]. */
class FloatingTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface TabAdapter {
        fun getTab(position: Int): FloatingTab
    }

    fun syncWith(viewPager: ViewPager2) {
        // Without an adapter nothing is built or registered.
        val adapter = viewPager.adapter ?: return
        val rebuild = {
            removeAllViews()
            for (position in 0 until adapter.itemCount) {
                // Pages whose adapter is not a TabAdapter are skipped. Child index matches page
                // position only when every page yields a tab.
                val tab = (adapter as? TabAdapter)?.getTab(position) ?: continue
                addView(ImageView(context).apply {
                    id = tab.id
                    setImageResource(tab.iconResId)
                    isSelected = position == viewPager.currentItem
                    setOnClickListener { viewPager.currentItem = position }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // Only full changes, inserts and removals trigger a rebuild; range-changed and moved
        // notifications do not.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = rebuild()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = rebuild()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = rebuild()
        })
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                for (index in 0 until childCount) getChildAt(index).isSelected = index == position
            }
        })
        // Builds the initial row. Calling syncWith again registers another observer and another
        // page callback.
        rebuild()
    }
}
