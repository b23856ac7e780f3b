package tv.vhx.browse

import kotlinx.coroutines.flow.Flow

/** A list of row items that can be (re)loaded. */
interface ItemsSource<T> {
    val flow: Flow<List<T>>

    fun load()
}
