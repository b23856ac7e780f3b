package com.valrebex.bigpicturesdk.interactions.services

/**
 * An event that can be tracked: its name and its payload.
 */
interface EventConvertible {
    val name: String
    val payload: Map<String, Any?>?
}
