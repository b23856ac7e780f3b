package tv.vhx.extension

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/** The view of the fragment's current view with [id], looked up on each read. */
fun <T : View> Fragment.lazyBind(@IdRes id: Int) = ReadOnlyProperty<Fragment, T?> { fragment, _ -> fragment.view?.findViewById(id) }
