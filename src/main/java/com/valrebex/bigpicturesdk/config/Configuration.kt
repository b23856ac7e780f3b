package com.valrebex.bigpicturesdk.config

import com.valrebex.bigpicturesdk.interactions.services.Services
import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider

data class Configuration @JvmOverloads constructor(
    val appVersion: ApplicationVersion,
    val authorizationToken: String,
    val services: Array<Services> = arrayOf(Services.FRESNEL),
    val eventsAmountLimit: Int = 50,
    /**
     * If you are using a custom instance of the Fresnel service (you wouldn't be using for default usage), pass through the Base URL for the end point that should be reached.
     */
    val fresnelBaseUrl: String? = null,
    val enableDebugLogging: Boolean = false,
    /**
     * Custom user agent string to be sent on requests made by the Big Picture SDK
     */
    val userAgent: String? = null,
    val globalAttributesProvider: GlobalAttributesProvider
)
