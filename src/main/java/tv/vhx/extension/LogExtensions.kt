package tv.vhx.extension

import android.util.Log

/** Log tag of an object: its class name (a companion object uses its outer class). */
val Any.stackTag: String
    get() = javaClass.name.removeSuffix("\$Companion")

@JvmName("stackTagOf")
fun Any.getStackTag(): String = stackTag

fun Any.debugLog(message: String, extra: Any? = null) {
    if (extra is Throwable) Log.d(stackTag, message, extra) else Log.d(stackTag, listOfNotNull(message, extra).joinToString(" "))
}

fun Any.infoLog(message: String) {
    Log.i(stackTag, message)
}
