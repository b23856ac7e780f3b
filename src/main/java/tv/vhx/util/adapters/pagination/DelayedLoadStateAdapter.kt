/*
 * Shows a progress row only after an accepted load state has lasted the delay, so short loads
 * never flash a spinner. displayLoadStateAsItem starts the timer on an accepted state and cancels
 * it on any other. The main-thread runnable then marks the delay over and inserts the row if the
 * current state is still accepted. Both paths share the two flags.
 */
package tv.vhx.util.adapters.pagination

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView

/** Shows a progress row for a load state that [displayPredicate] accepts, once that state has lasted [delayMillis]. */
class DelayedLoadStateAdapter(
    private val delayMillis: Long,
    private val displayPredicate: (LoadState) -> Boolean
) : LoadStateAdapter<RecyclerView.ViewHolder>() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while the runnable is posted, so repeated accepted states don't post it twice.
     */
    private var isWaiting = false
    /**
     * Stays true until a non-accepted state arrives, so later accepted states show the row at
     * once.
     */
    private var isDelayOver = false
    private val endDelay = Runnable {
        isWaiting = false
        isDelayOver = true
        // Nothing else tells the list that the delay ended, so the row that displayLoadStateAsItem
        // now reports is inserted here.
        if (displayPredicate(loadState)) notifyItemInserted(0)
    }

    override fun displayLoadStateAsItem(loadState: LoadState): Boolean {
        if (!displayPredicate(loadState)) {
            handler.removeCallbacks(endDelay)
            isWaiting = false
            isDelayOver = false
        } else if (!isDelayOver && !isWaiting) {
            isWaiting = true
            handler.postDelayed(endDelay, delayMillis)
        }
        return isDelayOver && displayPredicate(loadState)
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(ProgressBar(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, loadState: LoadState) = Unit
}
