/*
 * Narrows ArrayObjectAdapter to the element type T, so callers can read items and use get without
 * casting. The casts are unchecked, so every item stored here must really be a T.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

open class TypedArrayAdapter<T> : ArrayObjectAdapter {

    constructor(presenter: Presenter?) : super(presenter)

    constructor(presenterSelector: PresenterSelector) : super(presenterSelector)

    override fun get(index: Int): T {
        @Suppress("UNCHECKED_CAST")
        return super.get(index) as T
    }

    /**
     * A read-only list from unmodifiableList, so callers cannot change the adapter's contents
     * through it.
     */
    val items: List<T>
        get() {
            @Suppress("UNCHECKED_CAST")
            return unmodifiableList<T>()
        }

    override fun toString(): String {
        return """
                TypedArrayAdapter = { 
                    size: ${size()},
                    items: ${items},
                }
            """.trimIndent()
    }
}
