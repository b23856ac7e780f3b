// Stand-in for ndt7's client measurement (see NDTTest): bytes received over the elapsed time.
package net.measurementlab.ndt7.android.models

data class ClientResponse(val elapsedMicros: Long, val numBytes: Long)
