/*
 * Declares the v4 endpoints as Retrofit calls that return RxJava Singles. Ids go into the path.
 * Play states take all video ids as one query string, which OttClient joins with commas.
 */
package com.valrebex.player.ott.api

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.video.playstate.PlayState

/** The player's v4 API. */
interface OttApiService {
    @GET("v4/videos/{id}")
    fun video(@Path("id") videoId: Long): Single<OttVideo>

    @GET("v4/videos/{id}/stream")
    fun stream(@Path("id") videoId: Long, @Query("sd_only") sdOnly: Boolean): Single<OttStream>

    @GET("v4/users/{user}/play_states")
    fun playStates(@Path("user") userId: String, @Query("video_ids") videoIds: String): Single<List<PlayState>>

    @GET("v4/videos/{id}/text_tracks")
    fun textTracks(@Path("id") videoId: Long): Single<List<TextTrack>>

    @GET("v4/videos/{id}/live_status")
    fun liveStatus(@Path("id") videoId: Long): Single<LatestVideoLiveStatus>
}
