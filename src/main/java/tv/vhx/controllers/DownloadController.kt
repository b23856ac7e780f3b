/*
 * Refreshes the user's permissions first and then checks download access against them, so the
 * check never runs on stale rights. A denial fails the returned Completable with
 * DownloadAccessDeniedException; otherwise DLManager starts the download by the video's id.
 */
package tv.vhx.controllers

import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.DLManager

/** Starts a video's download once the viewer's fresh permissions allow downloading it. */
class DownloadController {

    fun download(video: OttVideo, contextParentId: Long?): Completable =
        AccessApiClient.updateUserPermissions().flatMapCompletable {
            Completable.fromAction {
                val result = AccessController.checkDownload(ItemContext(video))
                if (result is AccessResult.AccessDenied) throw DownloadAccessDeniedException(result)
                DLManager.download(video.id)
            }
        }

    /**
     * Carries the denial so a subscriber can tell why the download did not start.
     */
    class DownloadAccessDeniedException(val accessDenied: AccessResult.AccessDenied) : Exception()
}
