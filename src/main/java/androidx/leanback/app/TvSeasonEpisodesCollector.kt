/*
 * Feeds one season's paged episodes into the season fragment's adapter through
 * TvSeasonEpisodesSubmitter while the view is at least started.
 */
package androidx.leanback.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the season's episodes while the fragment's view is at least started.
 */
internal class TvSeasonEpisodesCollector(
    private val fragment: TvSeasonItemsFragment,
    private val seasonId: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Read again on every restart. A network refresh is requested only when the fragment
            // is not already loading episodes.
            val refreshNetwork = !fragment.loadingEpisodes
            fragment.model.getFlowFor(seasonId, refreshNetwork)
                .collectLatest(TvSeasonEpisodesSubmitter(fragment))
        }
    }
}
