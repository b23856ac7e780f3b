/*
 * Shows one row per option allowed for a comment, then passes the picked option and the comment to
 * the listener before dismissing. The comment travels as JSON in the arguments and is parsed
 * lazily on first use. The host fragment manager and the listener are plain fields, set only by
 * the creating code.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment

/** The options sheet of a comment: delete one's own comment, or report its author's and block or unblock them. */
class CommentOptionsBottomSheetDialog() : RoundedBottomSheetDialogFragment() {

    /**
     * Gson stores the comment in the arguments; the host manager is kept only in memory.
     */
    constructor(comment: Comment, hostFragmentManager: FragmentManager?) : this() {
        arguments = bundleOf(COMMENT_EXTRA to Gson().toJson(comment))
        this.hostFragmentManager = hostFragmentManager
    }

    private val comment: Comment by lazy { Gson().fromJson(requireArguments().getString(COMMENT_EXTRA), Comment::class.java) }
    private var hostFragmentManager: FragmentManager? = null

    enum class Option(val labelResId: Int) {
        REPORT(R.string.item_details_comments_report_button),
        DELETE(R.string.item_details_comments_delete_button),
        BLOCK(R.string.item_details_comments_block_user_button),
        UNBLOCK(R.string.item_details_comments_unblock_user_button)
    }

    data class Selection(val comment: Comment, val option: Option)

    /**
     * Typed to take Any?, and it receives a Selection.
     */
    private var itemSelectedListener: ((Any?) -> Unit)? = null

    fun setItemSelectedListener(listener: (Any?) -> Unit) {
        itemSelectedListener = listener
    }

    fun show() {
        // Does nothing when no host manager was given, as with the no-argument constructor.
        hostFragmentManager?.let { show(it, TAG) }
    }

    private val options: List<Option>
        get() {
            val authorId = comment.author.id
            // The own-comment check comes first, so one's own comment offers only DELETE even if
            // its id is in the blocked list. A blocked author gets REPORT and UNBLOCK; anyone else
            // gets REPORT and BLOCK.
            return when {
                authorId == VHXApplication.preferences.userId -> listOf(Option.DELETE)
                authorId in VHXApplication.preferences.blockedUsers() -> listOf(Option.REPORT, Option.UNBLOCK)
                else -> listOf(Option.REPORT, Option.BLOCK)
            }
        }

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        options.forEach { option ->
            val row = inflater.inflate(R.layout.dialog_item_options_button, list, false)
            // The author's name, or an empty string, is passed to every label as a format
            // argument.
            row.findViewById<TextView>(R.id.dialog_item_options_button_label).text =
                getString(option.labelResId, comment.userName.orEmpty())
            row.setOnClickListener {
                itemSelectedListener?.invoke(Selection(comment, option))
                // Allowing state loss lets a tap after the state is saved still close the sheet.
                dismissAllowingStateLoss()
            }
            list.addView(row)
        }
        // Without a container, nothing is shown.
        container?.addView(list)
    }

    private companion object {
        const val TAG = "CommentOptionsBottomSheetDialog"
        const val COMMENT_EXTRA = "comment"
    }
}
