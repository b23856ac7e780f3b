package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import tv.vhx.VHXApplication

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}

/**
 * Pops the back stack unless the state was already saved; false when there is nothing to pop. The pop runs once the
 * transactions under way end, as a fragment that a pop shows may ask for the next one (an immediate pop would throw there).
 */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean = (!isStateSaved && backStackEntryCount > 0).also { if (it) popBackStack() }

fun Context.getAsActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getAsActivity()
    else -> null
}

fun Activity.applyTheme() = setTheme(VHXApplication.preferences.chosenTheme)
