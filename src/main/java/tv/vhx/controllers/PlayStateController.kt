/*
 * Wraps page requests so that the play states of a page's videos are fetched and stored for the
 * signed-in user before the page is emitted. The three public wrappers share one private step, and
 * only items that are Video count. syncWithPlayStateFor separately follows one video's stored play
 * state on a progress bar until its Disposable is disposed.
 */
package tv.vhx.controllers

import android.widget.ProgressBar
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ItemsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.interactors.brand.BrandInteractor

/** Keeps the user's play states of listed videos up to date, and shows them on progress bars. */
object PlayStateController {
    fun updatePlayStatesCollectionItemsPage(page: Single<CollectionItemsPage>): Single<CollectionItemsPage> = page.withPlayStates()

    fun updateResultsPlayStates(page: Single<ResultsPage>): Single<ResultsPage> = page.withPlayStates()

    fun updatePlayStatesResultsPage(page: Single<ResultsPage>): Single<ResultsPage> = page.withPlayStates()

    /** Fetches and stores the play states of the page's videos; the page comes through even if that fails. */
    private fun <P : ItemsPage<*>> Single<P>.withPlayStates(): Single<P> = flatMap { page ->
        val userId = VHXApplication.preferences.userId
        val videoIds = page.items.filterIsInstance<Video>().map { it.id }
        // No request is made without a signed-in user or when the page has no videos. For example,
        // a page of two collections and videos 5 and 9 asks for [5, 9].
        if (userId == null || videoIds.isEmpty()) Single.just(page)
        else BrandInteractor.siteApiClient.user(userId).playStateApi.updatePlayStateFor(videoIds).map { page }.onErrorReturnItem(page)
    }

    fun syncWithPlayStateFor(progressBar: ProgressBar, videoId: Long): Disposable =
        VimeoOTTLocalStorage.PlayStateStorage.playStateObservableForVideo(videoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // max is set before progress because ProgressBar clamps progress to the current
                // max.
                progressBar.max = it.durationInSeconds.toInt()
                progressBar.progress = it.timeCodeInSeconds.toInt()
            }, {})
}
