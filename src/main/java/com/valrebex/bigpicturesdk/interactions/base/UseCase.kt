/*
 * Base for operations whose suspend run yields Either a Failure or a result; invoke starts run
 * with async in the caller's scope, then awaits it in a coroutine on Dispatchers.Main and hands it
 * to onResult.
 */
package com.valrebex.bigpicturesdk.interactions.base

import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

abstract class UseCase<out Type, in Params> {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    operator fun invoke(
        params: Params,
        scope: CoroutineScope,
        onResult: (Either<Failure, Type>) -> Unit = {}
    ) {
        val backgroundJob = scope.async { run(params) }
        scope.launch(Dispatchers.Main) { onResult(backgroundJob.await()) }
    }

    class None
}
