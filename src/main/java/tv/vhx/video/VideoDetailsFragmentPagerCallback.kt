package tv.vhx.video

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.comment.CommentsPagingAdapter

/** Feeds the fragment's tabs to its pager and hands the comments' actions back to the fragment. */
class VideoDetailsFragmentPagerCallback(private val fragment: VideoDetailsFragment) : VideoPagerAdapter.Callback {

    override fun onAttached(adapter: VideoPagerAdapter) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.videoTabsFlow.collect { adapter.submitList(it) }
        }
    }

    override fun onCommentsAction(action: CommentsPagingAdapter.Action) = fragment.onAdapterAction(action)
}
