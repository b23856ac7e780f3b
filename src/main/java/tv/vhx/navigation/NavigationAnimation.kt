/*
 * Maps each navigation animation style to four fragment transition resources, in enter, exit, pop
 * enter, pop exit order, which navigateTo passes on as overrideAnimations.
 */
package tv.vhx.navigation

import tv.vhx.R

sealed class NavigationAnimation {
    object Slide: NavigationAnimation()
    object Fade: NavigationAnimation()

    /**
     * A getter, so every access builds a new four-element array.
     */
    val animationResources: IntArray get() {
        return when (this) {
            Slide -> intArrayOf(
                R.anim.slide_right, // Enter
                R.anim.fade_out, // Exit
                R.anim.fade_in, // Pop Enter
                R.anim.slide_left // Pop Exit
                )

            // Zero stands for no animation, so the exit and pop-enter steps do not animate.
            Fade -> intArrayOf(
                R.anim.fade_in, // Enter
                0, // Exit
                0, // Pop Enter
                R.anim.fade_out // Pop Exit
            )
        }
    }
}
