/*
 * Loads a video for TV playback and publishes it through a BehaviorSubject, which replays the
 * latest info, or its error, to new subscribers. Each load fetches the video remotely, adds its
 * play state and text tracks, and separately fetches the up-next list into LiveData. The first
 * load runs from init with the id in the arguments; later loadVideo calls switch to another video.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.toUpNextContext

/** Loads the video played on TV (with its play state) and the videos up next after it. */
class TvPlaybackViewModel(arguments: Bundle?) : ViewModel() {
    private val contextParent: ContextParent? = arguments?.getParcelable(TvPlaybackFragment.CONTEXT_PARENT_EXTRA)
    private val videoInfoSubject = BehaviorSubject.create<OttVideoInfo>()
    private val disposables = CompositeDisposable()

    val videoInfoObservable: Observable<OttVideoInfo> = videoInfoSubject
    val upNextVideosLiveData = MutableLiveData<List<Item>>()
    /**
     * 0 when there are no arguments.
     */
    var currentVideoId: Long = arguments?.getLong(TvPlaybackFragment.VIDEO_ID_EXTRA) ?: 0L
        private set
    val currentVideoInfo: OttVideoInfo?
        get() = videoInfoSubject.value
    val itemContext: ItemContext<OttVideoInfo>?
        get() = currentVideoInfo?.let { ItemContext(it, contextParent) }
    val hasUpNext: Boolean
        get() = !upNextVideosLiveData.value.isNullOrEmpty()

    init {
        loadVideo(currentVideoId)
    }

    fun loadVideo(videoId: Long) {
        currentVideoId = videoId
        val videoApi = BrandInteractor.siteApiClient.video(videoId)
        videoApi.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).firstOrError()
            .flatMap { video -> videoApi.playState().map { OttVideoInfo(video, it) }.onErrorReturn { OttVideoInfo(video) } }
            .zipWith(OttClient.instance.textTracksFor(videoId).onErrorReturnItem(emptyList())) { info, tracks -> info.copy(textTracks = tracks) }
            .subscribeBy(onError = videoInfoSubject::onError, onSuccess = videoInfoSubject::onNext)
            .addTo(disposables)
        // contextParent comes from the arguments even after loadVideo switches videos; a failure
        // posts an empty list, so hasUpNext turns false.
        videoApi.upNextVideos(contextParent?.toUpNextContext())
            .map { it.items }
            .onErrorReturn { emptyList() }
            .subscribeBy { upNextVideosLiveData.postValue(it) }
            .addTo(disposables)
    }

    override fun onCleared() {
        // Disposes pending requests so their callbacks do not run after the view model is gone.
        disposables.clear()
    }

    /**
     * Hands the fragment arguments to the view model, which reads them at construction.
     */
    class Factory(private val arguments: Bundle?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvPlaybackViewModel(arguments) as T
    }
}
