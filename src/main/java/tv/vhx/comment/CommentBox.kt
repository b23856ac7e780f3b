package tv.vhx.comment

import android.view.View
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.toHtml

fun CommentBoxLayoutBinding.updateText(content: String) {

    val context = VHXApplication.context
    val remainder = content.length.let {
        context.getString(R.string.item_details_comments_character_limit_exceeded,
            it,
            1000
        )
    }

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
