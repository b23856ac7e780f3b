/*
 * Each constant holds four animation resources, applied in order as the transaction's enter, exit,
 * pop-enter and pop-exit animations.
 */
package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction
import tv.vhx.navigation.NavigationAnimation

/** How a gate enters over the app. */
enum class LaunchAnimation(val animationArray: IntArray) {
    FADE(NavigationAnimation.Fade.animationResources);

    fun applyToTransaction(transaction: FragmentTransaction) {
        transaction.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])
    }
}
