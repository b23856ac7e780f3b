/*
 * Adds an item to the user's list or removes it, whichever is the opposite of its current state.
 * The call returns a Result with the new state and a localized message. The lookup and the list
 * change run on the IO scheduler, and the result is delivered on the main thread.
 */
package tv.vhx.controllers

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ItemContext

class MyListController(val screen: Screen) {

    data class Result(val isOnMyList: Boolean, val message: String)

    fun toggleWatchlist(itemContext: ItemContext<*>): Single<Result> {
        /**
         * These start as the removal strings, and the add branch overwrites both before its action
         * runs, so the lambdas below read the matching pair.
         */
        var successMessageResourceId = R.string.general_my_list_removed_message_text
        var errorMessageResorceId = R.string.general_actions_my_list_remove_error

        /**
         * With no list manager, the whole chain is skipped and a single add-error Result with
         * isOnMyList false is emitted.
         */
        return UserController.myListManager?.let {
            it.isOnMyList(itemContext.item).flatMap { isOnMyList ->
                val completableAction = if (isOnMyList) {
                    it.removeFromWatchlist(itemContext, screen)
                } else {
                    successMessageResourceId = R.string.general_my_list_added_message_text
                    errorMessageResorceId = R.string.general_actions_my_list_add_error
                    it.addToWatchlist(itemContext, screen)
                }

                // On success the previous state is flipped, and on failure the old state is kept
                // with the error text, so a failed add or remove never errors the Single.
                completableAction.toSingle {
                    Result(!isOnMyList, VHXApplication.getString(successMessageResourceId))
                } .onErrorReturn {
                    Result(isOnMyList, VHXApplication.getString(errorMessageResorceId))
                }
            }
        }?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?: Single.just(Result(false, VHXApplication.getString(R.string.general_actions_my_list_add_error)))
    }

}
