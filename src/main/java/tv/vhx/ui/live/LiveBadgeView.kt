package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import tv.vhx.R

/** A badge showing whether a live item is live, upcoming or over, with a description when it has one. */
class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    sealed class State(@StringRes val labelRes: Int, val description: String) {
        class Live(description: String) : State(R.string.live_badge_live_text, description)
        class Upcoming(description: String) : State(R.string.live_badge_upcoming_text, description)
        class Offline(description: String) : State(R.string.live_badge_offline_text, description)
    }

    val labelTextView: TextView
        get() = this

    fun setState(state: State) {
        text = state.description.ifBlank { context.getString(state.labelRes) }
    }
}
