@file:JvmName("NavigationTargetKt")

package tv.vhx.navigation

import androidx.fragment.app.Fragment

import tv.vhx.extension.stackTag

fun Fragment.toNavigationTarget(
    tag: String? = null,
    animation: NavigationAnimation? = null,
) = NavigationTarget.Fragment(
    fragment = this,
    tag = tag?.let { "${stackTag}_$tag" } ?: stackTag,
    animation = animation,
)
