/*
 * Lets a screen give the options sheet a listener that carries out the picked option. Report and
 * delete go through the comments controller and finish in one shared result handler. Block and
 * unblock only update the stored preferences and the screen.
 */
package tv.vhx.comment

import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.comment.CommentOptionsBottomSheetDialog.Option
import tv.vhx.controllers.CommentsController

/** What a comment's options sheet acts on; [getOptionsListener] performs the picked option. */
interface CommentOptionsListener {
    fun getFragment(): Fragment
    fun getCommentsController(): CommentsController?
    fun refreshComments()
    fun updateBlockedUsers()

    fun getOptionsListener(): (CommentOptionsBottomSheetDialog.Selection) -> Unit = { (comment, option) ->
        val onResult = { successMessage: String?, result: CommentsController.Result ->
            when (result) {
                // A success with a message shows it, as report does; without one, as for delete,
                // the comments are refreshed.
                CommentsController.Result.Success -> if (successMessage != null) VHXApplication.showToast(successMessage) else refreshComments()
                is CommentsController.Result.Failed -> VHXApplication.showToast(result.reason)
                // A missing permission is ignored here.
                CommentsController.Result.NeedPermission -> Unit
            }
        }
        val name = comment.userName.orEmpty()
        when (option) {
            // Without a comments controller, report and delete do nothing.
            Option.REPORT -> getCommentsController()?.report(comment) { onResult(VHXApplication.getString(R.string.item_details_comments_reported_message), it) }
            Option.DELETE -> getCommentsController()?.delete(comment) { onResult(null, it) }
            // Needs the author's id; without one nothing changes and no toast is shown.
            Option.BLOCK, Option.UNBLOCK -> comment.author.id?.let { userId ->
                VHXApplication.preferences.setUserBlocked(userId, option == Option.BLOCK)
                updateBlockedUsers()
                VHXApplication.showToast(VHXApplication.getString(
                    if (option == Option.BLOCK) R.string.item_details_comments_block_user_confirm_message
                    else R.string.item_details_comments_unblock_user_confirm_message, name))
            }
        }
    }
}
