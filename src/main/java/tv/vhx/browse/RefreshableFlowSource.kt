package tv.vhx.browse

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A value whose flow emits on every change and on every [refresh], even when the value is the same. */
class RefreshableFlowSource<T>(initialValue: T) {
    private val sharedFlow = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    var value: T = initialValue
        set(value) {
            field = value
            refresh()
        }

    val flow: Flow<T> = sharedFlow

    init {
        refresh()
    }

    fun refresh() {
        sharedFlow.tryEmit(value)
    }
}
