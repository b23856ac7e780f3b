/*
 * A vertical, centered panel built in code from a message and a button, whose texts both come from
 * the ErrorType passed to showAs. The type last shown is kept, so the listener set through
 * setActionPressed always receives the current type, even when showAs runs after the listener was
 * set.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import tv.vhx.R

/** The player's error panel: a message for the kind of error and its action (retry, or stop casting). */
class VideoErrorView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Three types offer a retry; CAST offers disconnecting instead.
     */
    enum class ErrorType(@StringRes val messageRes: Int, @StringRes val actionRes: Int) {
        GENERIC(R.string.video_player_error_generic_text, R.string.video_player_error_retry_text),
        NETWORK(R.string.video_player_error_network_text, R.string.video_player_error_retry_text),
        TIMEOUT(R.string.video_player_error_timeout_text, R.string.video_player_error_retry_text),
        CAST(R.string.video_player_error_cast_text, R.string.video_player_error_disconnect_text)
    }

    private val messageView = TextView(context)
    private val actionButton = Button(context)
    /**
     * Stays GENERIC until showAs runs, so a press before then reports GENERIC.
     */
    private var errorType = ErrorType.GENERIC

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(messageView)
        addView(actionButton)
    }

    fun showAs(errorType: ErrorType) {
        this.errorType = errorType
        messageView.setText(errorType.messageRes)
        actionButton.setText(errorType.actionRes)
        // Only shows the panel; nothing in this class hides it again.
        isVisible = true
    }

    fun setActionPressed(listener: (ErrorType) -> Unit) {
        actionButton.setOnClickListener { listener(errorType) }
    }
}
