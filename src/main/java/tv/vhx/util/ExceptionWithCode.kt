package tv.vhx.util

/** An exception that carries a numeric error [code]. */
open class ExceptionWithCode(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause)
