/*
 * Declares the v2 catalog endpoints, each scoped by the site id in its path; Retrofit turns the
 * annotations into GET calls that return one parsed page or object. Listing endpoints share the
 * page and per_page pair. Any nullable query passed as null is left out of the URL, so the
 * server's default applies. The Kotlin default arguments here help only Kotlin callers; Java
 * callers must pass every argument.
 */
package tv.vhx.api

import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse

/** The site's v2 catalog API (`v2/sites/{site}/...`), called with the user's bearer token. */
interface ApiServicesV2 {
    /**
     * Passing null for pageSize omits per_page, so the server chooses the page size.
     */
    @GET("v2/sites/{site}/categories")
    fun categories(@Path("site") siteId: String, @Query("store_type") storeType: String, @Query("include_events") includeEvents: Int,
                   @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CategoriesPage>

    @GET("v2/sites/{site}/products")
    fun products(@Path("site") siteId: String, @Query("ids") ids: String?, @Query("type") type: String?,
                 @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<ProductsPage>

    @GET("v2/sites/{site}/products/{id}/items")
    fun productItems(@Path("site") siteId: String, @Path("id") productId: Long, @Query("include_events") includeEvents: Int,
                     @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CollectionItemsPage>

    @GET("v2/sites/{site}/collections/{id}")
    fun collection(@Path("site") siteId: String, @Path("id") collectionId: Long): Single<Collection>

    /**
     * A null sortBy sends no sort parameter, keeping the server's order.
     */
    @GET("v2/sites/{site}/collections/{id}/items")
    fun collectionItems(@Path("site") siteId: String, @Path("id") collectionId: Long, @Query("store_type") storeType: String,
                        @Query("include_events") includeEvents: Int, @Query("page") page: Int, @Query("per_page") pageSize: Int?,
                        @Query("sort") sortBy: String?): Single<CollectionItemsPage>

    @GET("v2/sites/{site}/users/{user}/resume")
    fun getResumeFromCollection(@Path("site") siteId: String, @Path("user") userId: String, @Query("collection_id") collectionId: Long,
                                @Query("collection_type") collectionType: String): Single<CollectionItemsPage>

    /**
     * The defaults ask for the first page with the server's page size.
     */
    @GET("v2/sites/{site}/users/{user}/watching")
    fun getWatching(@Path("site") siteId: String, @Path("user") userId: String,
                    @Query("page") page: Int = 1, @Query("per_page") pageSize: Int? = null): Single<CollectionItemsPage>

    /**
     * entityType and itemId default to null and are then omitted, so a plain call asks for an
     * unfiltered watchlist page.
     */
    @GET("v2/sites/{site}/users/{user}/watchlist")
    fun getWatchlist(@Path("site") siteId: String, @Path("user") userId: String, @Query("include_events") includeEvents: Int,
                     @Query("page") page: Int = 1, @Query("per_page") pageSize: Int? = null,
                     @Query("entity_type") entityType: String? = null, @Query("item_id") itemId: Long? = null): Single<CollectionItemsPage>

    @GET("v2/sites/{site}/users/{user}/products")
    fun userProducts(@Path("site") siteId: String, @Path("user") userId: String,
                     @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<ProductsPage>

    @GET("v2/sites/{site}/live_events/{id}")
    fun liveEvent(@Path("site") siteId: String, @Path("id") liveEventId: Long): Single<LiveEvent>

    @GET("v2/sites/{site}/live_events/{id}/status")
    fun liveEventStatus(@Path("site") siteId: String, @Path("id") liveEventId: Long): Single<LatestVideoLiveStatus>

    /**
     * The query order here is page, sort, per_page, unlike the other lists, so positional callers
     * must follow it.
     */
    @GET("v2/sites/{site}/live_events/{id}/videos")
    fun fetchLiveEventPastVideos(@Path("site") siteId: String, @Path("id") liveEventId: Long, @Query("page") page: Int,
                                 @Query("sort") sortBy: String?, @Query("per_page") pageSize: Int?): Single<VideosPage>

    @GET("v2/sites/{site}/extras/{id}")
    fun getExtra(@Path("site") siteId: String, @Path("id") extraFileId: Long): Single<ExtraFile>

    /**
     * Both context values default to null and are omitted; page starts at 1.
     */
    @GET("v2/sites/{site}/videos/{id}/up_next")
    fun fetchUpNextVideos(@Path("site") siteId: String, @Path("id") videoId: Long, @Query("context_id") contextId: Long? = null,
                          @Query("context_type") contextType: String? = null, @Query("page") page: Int = 1): Single<UpNextPageItemsPage>

    @GET("v2/sites/{site}/search/filters")
    fun searchFilters(@Path("site") siteId: String): Single<SearchFiltersResponse>

    /**
     * Retrofit URL-encodes the filter name before placing it in the path.
     */
    @GET("v2/sites/{site}/search/filters/{filter}/options")
    fun searchFilterOptions(@Path("site") siteId: String, @Path("filter") filter: String, @Query("page") page: Int): Single<SearchFilterOptionsResponse>

    /**
     * Each filtersMap entry becomes its own query parameter, so an empty map adds none; types is
     * sent as a single string value.
     */
    @GET("v2/sites/{site}/search")
    fun search(@Path("site") siteId: String, @Query("query") query: String, @Query("types") types: String,
               @QueryMap filtersMap: Map<String, String> = emptyMap(), @Query("page") page: Int = 1,
               @Query("per_page") pageSize: Int? = null): Single<ResultsPage>
}
