package tv.vhx.navigation

import android.content.Intent

import androidx.fragment.app.DialogFragment

import io.reactivex.Single

sealed class NavigationTarget {
    data class Fragment(
        val fragment: androidx.fragment.app.Fragment,
        val tag: String? = null,
        val animation: NavigationAnimation? = null,
    ): NavigationTarget()

    data class AsyncIntent(
        val asyncIntent: Single<Intent>,
    ): NavigationTarget()

    data class Dialog(
        val dialog: DialogFragment,
    ): NavigationTarget()
}
