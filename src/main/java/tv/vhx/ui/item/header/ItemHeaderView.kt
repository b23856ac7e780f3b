/*
 * Shows an item's header as a vertical stack: an optional reference line on top, then the title,
 * the subtitle and an options button. All text, visibility and click handling come from the State
 * passed to render, and its actionConsumer receives the header's actions. Rendering again replaces
 * the text, visibility and listeners, so the view keeps nothing of its own beyond its child views.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.ContextParent

/** An item's title, count or duration, the collection or live event it belongs to, and its options button. */
class ItemHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), StatefulView<ItemHeaderView.State> {

    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val reference = TextView(context)
    private val options = Button(context).apply {
        setText(R.string.general_options_button)
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_vert, 0, 0, 0)
    }

    init {
        orientation = VERTICAL
        // Children are added in this order, so the reference shows above the title.
        listOf(reference, title, subtitle, options).forEach(::addView)
    }

    override fun render(state: State) {
        title.text = state.title
        subtitle.text = state.subtitle
        reference.text = state.reference?.title
        // With no reference the line is hidden, and its listener below does nothing even if
        // reached.
        reference.isVisible = state.reference != null
        reference.setOnClickListener { state.reference?.let { state.actionConsumer(State.Action.ItemReferenceSelected(it)) } }
        options.setOnClickListener { state.actionConsumer(State.Action.OptionsSelected) }
    }

    data class State(
        val title: String,
        val subtitle: String,
        val reference: ItemReference?,
        val actionConsumer: (Action) -> Unit,
    ) {
        /**
         * A reference carries an optional title, and a Collection reference also carries the
         * collection's id and its ContextParent.
         */
        sealed class ItemReference(val title: String?) {
            class LiveEvent(title: String?) : ItemReference(title)
            class Collection(val id: Long, val parent: ContextParent, title: String?) : ItemReference(title)
        }

        sealed class Action {
            object OptionsSelected : Action()
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            class ItemReferenceSelected(val reference: ItemReference) : Action()
        }
    }
}
