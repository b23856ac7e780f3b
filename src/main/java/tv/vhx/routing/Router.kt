package tv.vhx.routing

import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget

/** Picks the [NavigationTarget] for a source of type [T]. */
interface Router<T> {
    fun getTargetFor(source: T, vararg options: NavigationOptions): NavigationTarget
}
