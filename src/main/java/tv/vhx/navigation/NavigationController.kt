package tv.vhx.navigation

import androidx.annotation.AnimRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import io.reactivex.Single

import android.content.Intent

interface NavigationController {

    // The main method, this will branch into the appropriate, specific methods (below)
    fun navigateTo(target: NavigationTarget) {
        when (target) {
            is NavigationTarget.Fragment -> navigateToFragment(
                destination = target.fragment,
                fragmentTag = target.tag,
                overrideAnimations = target.animation?.animationResources,
            )

            is NavigationTarget.Dialog -> showDialog(target.dialog)
            is NavigationTarget.AsyncIntent -> navigateToAsyncIntent(target.asyncIntent)
        }
    }

    // Secondary methods, they are the recommended entry point if you don't have access to a NavigationTarget
    fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String? = null,
        @AnimRes overrideAnimations: IntArray? = null,
    )

    fun navigateToAsyncIntent(asyncIntent: Single<Intent>)

    fun showDialog(dialog: DialogFragment)
}
