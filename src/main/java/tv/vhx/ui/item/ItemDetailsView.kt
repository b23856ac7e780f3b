/*
 * A frame that redraws everything from a State on each render: header, calls to action,
 * description with its toggle, tags and people. Taps never change the view by themselves. Each one
 * becomes an Action sent to the state's actionConsumer, so the owner must render a new State to
 * show any change.
 */
package tv.vhx.ui.item

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.R
import tv.vhx.databinding.ItemDetailViewBinding
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.header.ItemHeaderView

/** An item's header, calls to action, expandable description, tags and people. */
class ItemDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), StatefulView<ItemDetailsView.State> {

    /**
     * Inflated and attached while constructing, so every child view exists before the first
     * render.
     */
    private val binding = ItemDetailViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun render(state: State) {
        binding.itemHeaderView.render(state.itemState)
        // Without a call-to-action state, the container keeps whatever it last rendered but is
        // hidden.
        state.callToActionContainerState?.let { binding.itemCallToActionContainer.render(it) }
        binding.itemCallToActionContainer.isVisible = state.callToActionContainerState != null
        // The description is expanded unless the state is Collapsed, so Expanded and
        // AlwaysExpanded both show it in full.
        binding.itemDescriptionView.render(state.descriptionState, state.expandState != State.ExpandState.Collapsed)
        // AlwaysExpanded hides the toggle. Otherwise Collapsed labels it expand and Expanded
        // labels it collapse.
        binding.viewToggleExpandTextview.isVisible = state.expandState != State.ExpandState.AlwaysExpanded
        binding.viewToggleExpandTextview.setText(
            if (state.expandState == State.ExpandState.Collapsed) R.string.item_details_description_expand_button else R.string.item_details_description_collapse_button
        )
        // The press reports the state it was rendered with, for example Collapsed, leaving the
        // owner to choose the next state.
        binding.viewToggleExpandTextview.setOnClickListener { state.actionConsumer(State.Action.ExpandButtonPressed(state.expandState)) }
        // A picked tag, cast member or crew member is reported as MetadataSelected carrying that
        // searchable metadata.
        binding.itemTagsView.render(state.tags) { state.actionConsumer(State.Action.MetadataSelected(it)) }
        binding.itemCastView.render(state.cast, state.crew) { state.actionConsumer(State.Action.MetadataSelected(it)) }
    }

    data class State(
        val itemState: ItemHeaderView.State,
        val descriptionState: SpannableString,
        val expandState: ExpandState = ExpandState.Collapsed,
        val cast: List<CastMember>,
        val crew: List<CrewMember>,
        val tags: List<Tag>,
        val callToActionContainerState: CallToActionContainer.State? = null,
        val actionConsumer: (Action) -> Unit,
    ) {
        /**
         * Collapsed is the default when a State is built without one.
         */
        enum class ExpandState { Collapsed, Expanded, AlwaysExpanded }

        sealed class Action {
            class ExpandButtonPressed(val currentState: ExpandState) : Action()
            class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
        }
    }
}
