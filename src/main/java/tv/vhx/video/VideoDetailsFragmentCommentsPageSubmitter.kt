package tv.vhx.video

import androidx.paging.PagingData
import tv.vhx.comment.CommentsPagingAdapter

// Submits each page of comments to the adapter, if one is attached.
class VideoDetailsFragmentCommentsPageSubmitter(private val fragment: VideoDetailsFragment) :
  suspend (PagingData<CommentsPagingAdapter.CommentItem>) -> Unit {
  override suspend fun invoke(data: PagingData<CommentsPagingAdapter.CommentItem>) {
    fragment.commentsPagingAdapter?.submitData(data)
  }
}
