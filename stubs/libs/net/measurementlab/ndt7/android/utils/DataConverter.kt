// Stand-in for ndt7's converter (see NDTTest): the measured rate in megabits per second.
package net.measurementlab.ndt7.android.utils

import java.util.Locale
import net.measurementlab.ndt7.android.models.ClientResponse

object DataConverter {
    fun convertToMbps(clientResponse: ClientResponse): String =
        String.format(Locale.US, "%.2f", clientResponse.numBytes * 8.0 / clientResponse.elapsedMicros.coerceAtLeast(1))
}
