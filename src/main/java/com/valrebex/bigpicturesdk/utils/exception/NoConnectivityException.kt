package com.valrebex.bigpicturesdk.utils.exception

import java.io.IOException

/**
 * Thrown instead of making a request while the device has no network connection.
 */
class NoConnectivityException : IOException("No network connection")
