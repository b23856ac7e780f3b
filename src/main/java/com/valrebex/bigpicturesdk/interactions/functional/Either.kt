package com.valrebex.bigpicturesdk.interactions.functional

/**
 * Result of an operation: [Left] holds the failure, [Right] the success value.
 */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()
}
