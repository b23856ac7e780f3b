/*
 * Gives the player a facade over OttApiService and reads the site id, user id and OAuth token from
 * app-wide branding and preferences. Each call builds a fresh service from the shared Retrofit
 * instance and returns the Single unsubscribed, so no request is made until someone subscribes.
 */
package com.valrebex.player.ott.api

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.util.Branded

/** The player's v4 API, on the site's server with the signed-in user's token. */
class OttClient private constructor() {
    /**
     * A getter, so every access calls retrofit.create again.
     */
    private val service: OttApiService
        get() = RestClient.retrofit.create(OttApiService::class.java)

    val siteId: Int
        get() = Branded.siteId

    val ottUserId: String?
        get() = VHXApplication.preferences.userId

    fun getAccessToken(): String? = VHXApplication.preferences.privateOAuthToken?.accessToken

    fun getOttVideo(videoId: Long): Single<OttVideo> = service.video(videoId)

    fun getStream(videoId: Long, sdOnly: Boolean): Single<OttStream> = service.stream(videoId, sdOnly)

    /**
     * Ids are joined with commas, so [3, 7] becomes "3,7", and an empty list sends an empty value.
     */
    fun playStatesFor(userId: String, videoIds: List<Long>): Single<List<PlayState>> =
        service.playStates(userId, videoIds.joinToString(","))

    fun textTracksFor(videoId: Long): Single<List<TextTrack>> = service.textTracks(videoId)

    /**
     * Unwraps the status from its response wrapper.
     */
    fun getLiveStatus(videoId: Long): Single<LiveStatus> = service.liveStatus(videoId).map { it.liveStatus }

    companion object {
        @JvmField
        val instance = OttClient()

        fun getInstance(): OttClient = instance
    }
}
