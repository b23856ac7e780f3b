/*
 * Retrofit builds each call from its annotations. Paths are relative to the client's base URL,
 * Completable calls report only success or failure, and Single calls deliver the parsed response
 * body.
 */
package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import tv.vhx.api.models.Customer
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.NewComment

/** The site's v1 API, called with the user's bearer token. */
interface ApiServices {
    @GET("v1/me")
    fun me(): Single<Customer>

    @POST("v1/me/devices/revoke")
    fun revokeOtherDevicesToken(): Completable

    @DELETE("v1/customers/{user}")
    fun deleteAccount(@Path("user") userId: String): Completable

    @GET("v1/videos/{id}/comments")
    fun listCommentsForVideo(@Path("id") videoId: Long, @Query("page") page: Int): Single<ItemListPage<Comment>>

    /**
     * Retrofit leaves a null url out of the query entirely.
     */
    @GET("v1/comments/{id}/replies")
    fun listRepliesForComment(@Path("id") commentId: Long, @Query("url") url: String?, @Query("page") page: Int): Single<ItemListPage<Comment>>

    @POST("v1/comments")
    fun postComment(@Body comment: NewComment): Single<Comment>

    @POST("v1/comments/{id}/report")
    fun reportComment(@Path("id") commentId: Long): Completable

    @DELETE("v1/comments/{id}")
    fun deleteComment(@Path("id") commentId: Long): Completable

    @GET
    fun fetchVideoUrl(@Url url: String): Single<List<VideoFile>>

    /**
     * Each map entry becomes one query parameter; removeFromWatchlist takes the same form.
     */
    @PUT("v1/watchlist")
    fun addToWatchlist(@QueryMap params: HashMap<String, String>): Completable

    @DELETE("v1/watchlist")
    fun removeFromWatchlist(@QueryMap params: HashMap<String, String>): Completable

    @PUT("v1/me/settings")
    fun updateUserSettings(@Body settings: RequestBody): Completable
}
