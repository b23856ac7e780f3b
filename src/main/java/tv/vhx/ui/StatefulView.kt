/*
 * Lets a View take a state object and render it from its message queue; setState throws
 * ClassNotSupportedException if the implementer is not a View.
 */
package tv.vhx.ui

import android.view.View
import kotlin.reflect.KClass

interface StatefulView<T : Any> {

    fun setState(state: T) {
        (this as? View)
            ?.post { render(state) }
            ?: run { throw ClassNotSupportedException(this::class) }
    }

    fun render(state: T)

    class ClassNotSupportedException(kClass: KClass<*>) :
        Exception("${kClass.qualifiedName} is not supported. StatefulView only supports View")
}
