/*
 * Builds the comment input: an EditText followed by an inflated layout holding the character-limit
 * text and the send button. Every text change reruns updateText. It shows the limit warning above
 * 1000 characters and enables sending only for non-blank text within that limit. Sending passes
 * the text to the listener, clears the field and hides the keyboard.
 */
package tv.vhx.comment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.CommentBoxLayoutBinding
import androidx.core.widget.doAfterTextChanged
import tv.vhx.extension.toHtml

/**
 * The 1000 limit appears both in the message arguments and in the visibility check below, so the
 * two must change together.
 */
fun CommentBoxLayoutBinding.updateText(content: String) {

    val context = VHXApplication.context
    val remainder = content.length.let {
        context.getString(R.string.item_details_comments_character_limit_exceeded,
            it,
            1000
        )
    }

    // Wraps the first match of the length digits in a font tag. For example, 1200 characters
    // formats the message with 1200 and 1000, and the text "1200" gets colored.
    characterLimit.text = remainder
        .replaceFirst("(${content.length})".toRegex(), "<font color='#FF4D4D'>$1</font>")
        .toHtml()

    // Shows the character limit text when comment goes over the limit
    characterLimit.visibility =
        if (content.length > 1000) View.VISIBLE else View.GONE

    // Only allow to post when content is not empty and character count is good
    sendButton.isEnabledWithAlpha =
        !(content.isBlank() || characterLimit.visibility == View.VISIBLE)

}

var TextView.isEnabledWithAlpha: Boolean
    get() = isEnabled
    set(value) {

        if (value) {
            isEnabled = true
            alpha = 1f
        }
        else {
            isEnabled = false
            alpha = 0.7f
        }

    }

/** The comment input under the comments: the text, its character limit and the send button. */
class CommentBox(context: Context) : LinearLayout(context) {

    private val input = EditText(context)
    private val binding: CommentBoxLayoutBinding

    init {
        orientation = VERTICAL
        id = R.id.comment_box
        addView(input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        binding = CommentBoxLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        // A null Editable is treated as empty text.
        input.doAfterTextChanged { binding.updateText(it?.toString().orEmpty()) }
        // Starts with the send button disabled and the warning hidden.
        binding.updateText("")
    }

    fun setOnSendListener(onSend: (String) -> Unit) {
        binding.sendButton.setOnClickListener {
            onSend(input.text.toString())
            // Clearing the text fires doAfterTextChanged, which resets the warning and the button
            // through updateText.
            input.text = null
            hideKeyboard()
        }
    }

    fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
    }
}
