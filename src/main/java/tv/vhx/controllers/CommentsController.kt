/*
 * Builds a paging source for a video's comments. It sends posts, replies, reports and deletes
 * through one helper that checks comment access first. Requests run blocking on the IO dispatcher
 * inside the given scope, and each outcome reaches the caller's callback as a Result.
 */
package tv.vhx.controllers

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext

/** Pages, posts, replies to, reports and deletes the comments of a video. */
class CommentsController(val itemContext: ItemContext<OttVideo>, private val viewModelScope: CoroutineScope) {

    sealed class Result {
        object Success : Result()
        object NeedPermission : Result()
        class Failed(val reason: String) : Result()
    }

    private val api = VimeoOTTApiClient.ItemCommentsApiClient(itemContext.item)

    fun createPagingSource(): PagingSource<Int, CommentItem> = object : PagingSource<Int, CommentItem>() {
        // No refresh key, so a refresh starts again from page 1.
        override fun getRefreshKey(state: PagingState<Int, CommentItem>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentItem> = try {
            // A null key means the first load, page 1. The next key is the page's pagination next;
            // with no previous key, the list only pages forward.
            val page = withContext(Dispatchers.IO) { api.comments(params.key ?: 1).blockingGet() }
            LoadResult.Page(page.items.map { CommentItem.Comment(it) }, null, page.pagination.next)
        } catch (e: Exception) {
            // Any failure becomes an error result for the pager to show.
            LoadResult.Error(e)
        }
    }

    /**
     * Fetches one page of replies, the first by default, reduced to the comments alone.
     */
    fun replies(comment: Comment, page: Int = 1): Single<List<Comment>> = api.comment(comment).replies(page).map { it.items }

    /**
     * ignoreElement drops the posted comment and keeps only success or failure.
     */
    fun post(content: String, callback: (Result) -> Unit) = send(api.post(content).ignoreElement(), callback)

    fun reply(comment: Comment, content: String, callback: (Result) -> Unit) = send(api.comment(comment).post(content).ignoreElement(), callback)

    fun report(comment: Comment, callback: (Result) -> Unit) = send(api.comment(comment).report(), callback)

    fun delete(comment: Comment, callback: (Result) -> Unit) = send(api.comment(comment).delete(), callback)

    private fun send(request: Completable, callback: (Result) -> Unit) {
        // Without access, the callback gets NeedPermission at once on the calling thread and the
        // request is never awaited.
        if (AccessController.checkComment(itemContext) != AccessResult.Granted) return callback(Result.NeedPermission)
        viewModelScope.launch {
            callback(try {
                withContext(Dispatchers.IO) { request.blockingAwait() }
                Result.Success
            } catch (e: Exception) {
                // A failure without a message gives an empty reason.
                Result.Failed(e.message.orEmpty())
            })
        }
    }
}
