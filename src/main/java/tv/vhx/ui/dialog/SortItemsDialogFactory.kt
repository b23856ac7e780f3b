/*
 * Builds and shows a themed single-choice sort dialog from a State. Option titles become the list
 * and the current option is preselected. A tap passes the chosen Ordering to the callback, and the
 * dialog closes a moment later. Each Ordering pairs a label with an optional request value.
 */
package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R

object SortItemsDialogFactory {
    fun show(context: Context, state: State): AlertDialog {
        val items = state.options.map { context.getString(it.titleRes) }.toTypedArray()
        // If selectedOption is not in options, indexOf returns -1 and no item starts checked.
        val selectedItem = state.options.indexOf(state.selectedOption)

        return AlertDialog
            .Builder(context, R.style.ThemedDialog)
            .setTitle(R.string.item_details_dialog_filters_title_text)
            .setSingleChoiceItems(items, selectedItem) { dialogInterface, index ->
                val choice = state.options[index]
                state.onSelectedOptionChanged(choice)

                // The callback has already run; dismissal is scheduled on the main thread 200 ms
                // later.
                AndroidSchedulers.mainThread()
                    .scheduleDirect({
                        dialogInterface.dismiss()
                    }, 200L, TimeUnit.MILLISECONDS)
            }
            .show()
    }

    data class State(
        val selectedOption: Ordering = Ordering.Default,
        val options: List<Ordering>,
        val onSelectedOptionChanged: (Ordering) -> Unit
    )

    enum class Ordering(@param:StringRes val titleRes: Int, val param: String?) {
        Default(R.string.item_details_filters_default_text, null),
        ReleaseDate(R.string.item_details_filters_date_released_text, "release_date"),
        ScheduledDate(R.string.item_details_filters_date_released_text, "scheduled_date"),
        Alphabetical(R.string.item_details_filters_alphabetical_az_text, "alphabetical")
    }
}
