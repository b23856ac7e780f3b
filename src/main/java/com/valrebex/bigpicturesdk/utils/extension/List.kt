package com.valrebex.bigpicturesdk.utils.extension

/**
 * A smart cast util method for lists to any inheriting subclass type. Returns null if type checks
 * fails.
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T: Any?> List<*>.checkItemsAre(): List<T>? {
    return if (all { it is T }) this as List<T> else null
}
