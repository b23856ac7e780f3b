package tv.vhx.ui

import android.os.Bundle
import tv.vhx.api.analytics.AnalyticsClient

/** Logs that the item of an options sheet with these [args] could not be loaded. */
class LoadArgsErrorHandler(private val args: Bundle) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = AnalyticsClient.logException(IllegalStateException("Item options failed for $args", error))
}
