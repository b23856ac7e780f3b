/*
 * Shows the model's item count as the grid's subtitle while the fragment's view is started,
 * restarting collection each time the view returns to STARTED.
 */
package androidx.leanback.app

import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.R
import tv.vhx.api.analytics.Screen

/**
 * Keeps the title's subtitle in sync with the model's item count while the view is started.
 */
internal class TvItemsGridSubtitleCollector(
    private val fragment: TvItemsGridFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val lifecycle = fragment.viewLifecycleOwner.lifecycle
        // Subtitle text
        lifecycle.repeatOnLifecycle(state = Lifecycle.State.STARTED) {

            // Looked up once per STARTED cycle. Without a title view or subtitle view, counts are
            // still collected but nothing is shown.
            val subtitleText = fragment.titleView?.findViewById<TextView>(R.id.subtitle_text)

            fragment.model.itemsCountFlow.collectLatest { count ->
                subtitleText?.text =
                    if (count > 0) {
                        fragment.getString(R.string.general_item_detail_item_plural_text, count)
                    } else if (count == 0 && fragment.screen == Screen.METADATA_SEARCH) {
                        fragment.getString(R.string.search_no_results_text)
                    } else {
                        ""
                    }
            }
        }
    }
}
