package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

/** A list of items that [load] (re)fetches and [flow] emits. */
abstract class ItemsSource<T> {

    protected val state = MutableStateFlow<List<T>?>(null)

    val flow: Flow<List<T>> = state.filterNotNull()

    val currentValue: List<T>?
        get() = state.value

    abstract fun load()
}
