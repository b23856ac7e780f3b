package com.valrebex.bigpicturesdk.interactions.services

import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either

/**
 * A destination that tracked events are sent to in batches.
 */
interface Service {
    val type: Services

    fun send(events: List<EventConvertible>): Either<Failure, Unit>
}
