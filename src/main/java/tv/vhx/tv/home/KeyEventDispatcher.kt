package tv.vhx.tv.home

import android.view.KeyEvent

/** A screen that may handle a key event before the activity does. */
interface KeyEventDispatcher {
    fun dispatch(event: KeyEvent?): Boolean
}
