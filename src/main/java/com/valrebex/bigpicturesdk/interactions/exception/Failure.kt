package com.valrebex.bigpicturesdk.interactions.exception

/**
 * Why a request to a service failed.
 */
sealed class Failure {
    object NetworkConnection : Failure()
    data class ServerError(val code: Int) : Failure()
}
