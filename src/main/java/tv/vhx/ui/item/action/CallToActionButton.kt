/*
 * Renders a call to action as the button's label and returns that same call to action through the
 * state's onPressed when pressed.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import tv.vhx.ui.StatefulView

/** A button showing a call to action in its style; pressing it hands the call to action back. */
class CallToActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatButton(context, attrs), StatefulView<CallToActionButton.State> {

    override fun render(state: State) {
        text = state.callToAction.label
        // The Info style still shows the label but disables the button, so it ignores presses.
        isEnabled = state.style != Style.Info
        setOnClickListener { state.onPressed(state.callToAction) }
    }

    enum class Style { Primary, Secondary, Info }

    data class State(val callToAction: CallToAction, val style: Style, val onPressed: (CallToAction) -> Unit) {
        companion object {
            fun from(callToAction: CallToAction, style: Style, onPressed: (CallToAction) -> Unit) = State(callToAction, style, onPressed)
        }
    }
}
