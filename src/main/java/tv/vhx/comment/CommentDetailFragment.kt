/*
 * Shows a comment followed by its replies and posts replies typed into the input box. Replies go
 * through the comments controller of the video details model shared with the parent fragment. A
 * successful reply clears the input and fetches the replies again. A missing permission is passed
 * to the action callback given to newInstance. Replies are loaded with Rx and handed to the paging
 * adapter as one fixed list.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.CommentsController
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.ui.item.ContextParent
import tv.vhx.video.VideoDetailsViewModel

/** A comment with its replies, and a box to reply to it; uses the comments of the video details it is shown in. */
class CommentDetailFragment : Fragment() {

    sealed class Action {
        object RequestPermission : Action()
    }

    /**
     * Scoped to the parent fragment, so this must be a child fragment; it then shares the parent's
     * model and comments controller.
     */
    private val model: VideoDetailsViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * The action is a no-op, so taps on the comment or its replies do nothing here.
     */
    private val adapter = CommentsPagingAdapter {}
    private val disposables = CompositeDisposable()
    private var onAction: (Action) -> Unit = {}
    /**
     * Set only by newInstance, which must create this fragment before its view is made.
     */
    private lateinit var comment: Comment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_comment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.comment_detail_list).adapter = adapter
        val input = view.findViewById<EditText>(R.id.comment_detail_input)
        val box = CommentBoxLayoutBinding.bind(view.findViewById(R.id.comment_detail_box))
        // The box starts from empty text; each edit then passes the input's current text.
        box.updateText("")
        input.doAfterTextChanged { box.updateText(it.toString()) }
        // Without a comments controller in the model, the tap does nothing.
        box.sendButton.setOnClickListener { model.commentsController.value?.reply(comment, input.text.toString(), ::onReplyResult) }
        loadReplies()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes a pending reply fetch so it no longer reaches the adapter.
        disposables.clear()
    }

    private fun onReplyResult(result: CommentsController.Result) {
        when (result) {
            CommentsController.Result.Success -> {
                // The view may be gone when the reply finishes, so the input is looked up again
                // and skipped if absent.
                view?.findViewById<EditText>(R.id.comment_detail_input)?.text = null
                loadReplies()
            }
            CommentsController.Result.NeedPermission -> onAction(Action.RequestPermission)
            is CommentsController.Result.Failed -> VHXApplication.showToast(R.string.item_details_comments_post_comment_failed_message_error)
        }
    }

    private fun loadReplies() {
        // Only the first page of replies is fetched. The request runs on the IO scheduler and the
        // list is built on the main thread.
        model.commentsController.value?.replies(comment)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeBy { replies ->
                val items = listOf<CommentItem>(CommentItem.Comment(comment)) + replies.map { CommentItem.Reply(it) }
                // submitData suspends, so it runs in a coroutine. The comment comes first: two
                // replies give a list of three items.
                lifecycleScope.launch { adapter.submitData(PagingData.from(items)) }
            }?.addTo(disposables)
    }

    companion object {
        fun newInstance(comment: Comment, contextParent: ContextParent?, onAction: (Action) -> Unit) =
            CommentDetailFragment().also {
                it.comment = comment
                it.onAction = onAction
            }
    }
}
