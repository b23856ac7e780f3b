package com.valrebex.bigpicturesdk.interactions.services

/**
 * The services that tracked events can be sent to.
 */
enum class Services {
    FRESNEL
}
