/*
 * Builds a navigation target whose intent exists only after the user's permissions are refreshed
 * and download access to the file is checked. A granted check emits an ACTION_VIEW intent for the
 * file's pageUrl, and a denial makes the stream fail instead.
 */
package tv.vhx.controllers

import android.content.Intent
import android.net.Uri
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/** Opens an extra file in a viewer once its download access is granted. */
class ExtraFileController(screen: Screen) {

    fun open(itemContext: ItemContext<ExtraFile>): NavigationTarget {
        return NavigationTarget.AsyncIntent(
            AccessApiClient.updateUserPermissions().map {
                val result = AccessController.checkDownload(itemContext)
                if (result is AccessResult.AccessDenied) throw ExtraFileAccessDeniedException(result)
                Intent(Intent.ACTION_VIEW, Uri.parse(itemContext.item.pageUrl))
            }
        )
    }

    /**
     * Holds the denial for whoever handles the failed stream.
     */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied) : Exception()
}
