package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import tv.vhx.R

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}

/** Pops the back stack unless the state was already saved; false when nothing was popped. */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean = !isStateSaved && popBackStackImmediate()

fun Context.getAsActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getAsActivity()
    else -> null
}

fun Activity.applyTheme() = setTheme(R.style.AppTheme)
