/*
 * A frame layout that acts as a Leanback title view: it hands out a title view adapter whose only
 * overridden part is the search affordance, taken from the layout's own first child.
 */
package tv.vhx.ui.product.tv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.widget.TitleViewAdapter

class EmptyTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TitleViewAdapter.Provider {

    private val titleViewAdapter: TitleViewAdapter = object : TitleViewAdapter() {

        override fun getSearchAffordanceView(): View {
            // The search affordance is whatever view sits first inside this layout, so the order
            // of its children matters.
            return this@EmptyTitleView.getChildAt(0)
        }
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }

}
