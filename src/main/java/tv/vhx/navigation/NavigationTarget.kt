/*
 * Describes the places navigation can go: a fragment with optional tag and animation, an intent
 * produced asynchronously, or a dialog.
 */
package tv.vhx.navigation

import android.content.Intent

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import io.reactivex.Single
import tv.vhx.extension.stackTag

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

/**
 * A tag "x" becomes the fragment's stack tag plus "_x"; with no tag, the stack tag is used alone.
 */
fun Fragment.toNavigationTarget(
    tag: String? = null,
    animation: NavigationAnimation? = null,
) = NavigationTarget.Fragment(
    fragment = this,
    tag = tag?.let { "${stackTag}_$tag" } ?: stackTag,
    animation = animation,
)
