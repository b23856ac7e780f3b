/*
 * Wraps the app's REST and OTT service calls in small per-entity clients that return RxJava Single
 * or Completable values, making no extra requests beyond one per call. A caller builds
 * SiteRemoteAPIClient with a site id and gets product, collection, user, live event and extra
 * clients from its factory methods; each of those keeps a reference back to the site client and
 * reads its siteId on every request. No mutable state is shared: calls only read the constant
 * includeEvents, Branded.storeType and, for user collections, the stored user id from preferences.
 * Search filter maps pass through the private format extension before being sent.
 */
package tv.vhx.api.client.remote

import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

import io.reactivex.Completable
import io.reactivex.Single

import tv.vhx.VHXApplication
import tv.vhx.api.CodeResponse
import tv.vhx.api.RestClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse
import tv.vhx.ui.item.UpNextContext
import tv.vhx.util.Branded
import tv.vhx.util.SiteConfiguration

object VimeoOTTRemoteApiClient {
    class ProductRemoteAPIClient(val productId: Long, private val siteRemoteAPIClient: SiteRemoteAPIClient) {
        /**
         * Requests a products page holding just this id and takes its first item, so an empty page
         * makes first() throw inside map and the Single fails with NoSuchElementException.
         */
        fun get(): Single<OTTProduct> = siteRemoteAPIClient.products(listOf(productId)).map { it.items.first() }
        fun items(page: Int, pageSize: Int?): Single<CollectionItemsPage> =
                RestClient.apiServicesV2.productItems(siteRemoteAPIClient.siteId, productId, includeEvents, page, pageSize)
    }

    class CollectionRemoteApiClient(val collection: Collection, private val siteRemoteAPIClient: SiteRemoteAPIClient) {
        /**
         * Positive ids fetch the collection for the current store type. Any branch that yields
         * null (no stored user id, id 0, or an id below -2) falls back to an empty page instead of
         * an error, so callers never need to check for a logged-out user here.
         */
        fun items(page: Int = 1, pageSize: Int?, sortBy: String? = null): Single<CollectionItemsPage> {
            // Negative ids mark the user's lists: -1 is continue watching, -2 is the watchlist
            return (if (collection.id > 0) {
                RestClient.apiServicesV2
                    .collectionItems(siteRemoteAPIClient.siteId, collection.id, Branded.storeType.value, includeEvents, page, pageSize, sortBy)
                    .map { it.updateAnalyticsTitle(collection) }
            } else if (collection.id == -1L) {
                VHXApplication.preferences.userId?.let {
                    siteRemoteAPIClient.userApi(it)?.getResume(page, pageSize)
                }
            } else if (collection.id == -2L) {
                VHXApplication.preferences.userId?.let {
                    siteRemoteAPIClient.userApi(it)?.getWatchlist(page, pageSize)
                }
            } else {
                null
            }) ?: Single.just(CollectionItemsPage(emptyList(), Pagination.empty))
        }

        /**
         * Only series, movie and playlist collections make a request, passing the type's value to
         * the endpoint. Any other type returns an empty ItemListPage at once.
         */
        fun resume(userId: String): Single<ItemListPage<Video>> =
            when (val type = collection.type) {
                CollectionType.SERIES, CollectionType.MOVIE, CollectionType.PLAYLIST ->
                    RestClient.apiServicesV2
                        .getResumeFromCollection(siteRemoteAPIClient.siteId, userId, collection.id, type.value)
                        .map { it.toVideoListPage() }
                else -> Single.just(ItemListPage())
            }
    }

    class VideoRemoteApiClient(val video: Video) {
        fun file(videoFileUrl: String): Single<List<VideoFile>> {
            // Adds offline_license=true as a query parameter, joining with & when the URL already
            // has a query string. For example, "files?token=1" becomes
            // "files?token=1&offline_license=true", while "files" becomes
            // "files?offline_license=true".
            return if (videoFileUrl.contains("?"))
                RestClient.apiServices.fetchVideoUrl("$videoFileUrl&offline_license=true")
            else
                RestClient.apiServices.fetchVideoUrl("$videoFileUrl?offline_license=true")
        }
    }

    class LiveEventRemoteApiClient(val liveEventId: Long, private val siteRemoteAPIClient: SiteRemoteAPIClient) {
        fun status(): Single<LatestVideoLiveStatus> = RestClient.apiServicesV2.liveEventStatus(siteRemoteAPIClient.siteId, liveEventId)
        fun get(): Single<LiveEvent> = RestClient.apiServicesV2.liveEvent(siteRemoteAPIClient.siteId, liveEventId)
        fun pastVideos(page: Int, sortBy: String? = null, pageSize: Int? = null): Single<VideosPage> =
                RestClient.apiServicesV2.fetchLiveEventPastVideos(siteRemoteAPIClient.siteId, liveEventId, page, sortBy, pageSize)
    }

    class ExtrasRemoteApiClient(val extraFileId: Long, private val siteRemoteAPIClient: SiteRemoteAPIClient) {

        fun get(): Single<ExtraFile> {
            return RestClient.apiServicesV2.getExtra(siteRemoteAPIClient.siteId, extraFileId)
        }
    }

    class UserRemoteApiClient(val userId: String, private val siteRemoteAPIClient: SiteRemoteAPIClient) {
        fun getResume(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return RestClient.apiServicesV2.getWatching(siteRemoteAPIClient.siteId, userId, page = page, pageSize = pageSize)
        }

        fun getWatchlist(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return RestClient.apiServicesV2.getWatchlist(siteRemoteAPIClient.siteId, userId, includeEvents, page, pageSize)
        }

        /**
         * Asks for the watchlist filtered to one entity type and item id, so a non-empty result
         * means the item is present. Any request error is turned into false, so this Single never
         * fails.
         */
        fun isAddedToWatchlist(itemId: Long, entityType: String): Single<Boolean> {
            return RestClient.apiServicesV2.getWatchlist(siteRemoteAPIClient.siteId, userId, includeEvents, entityType = entityType, itemId = itemId)
                    .map { it.items.isNotEmpty() }
                    .onErrorReturn { false }
        }

        /**
         * The params map is sent unchanged to the untyped endpoint; the same request shape is used
         * by removeFromWatchList.
         */
        fun addToWatchList(params: HashMap<String, String>): Completable {
            return RestClient.apiServices.addToWatchlist(params)
        }

        fun removeFromWatchList(params: HashMap<String, String>): Completable {
            return RestClient.apiServices.removeFromWatchlist(params)
        }

        fun userProducts(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> =
                RestClient.apiServicesV2.userProducts(siteRemoteAPIClient.siteId, userId, page, pageSize)
    }

    class SiteRemoteAPIClient(val siteId: String) {
        fun categories(page: Int, pageSize: Int? = null): Single<CategoriesPage> =
                RestClient.apiServicesV2.categories(siteId, Branded.storeType.value, includeEvents, page, pageSize)

        /**
         * Ids are sent as one comma-joined string, e.g. [3, 7] becomes "3,7", with no product type
         * filter.
         */
        fun products(productIds: List<Long>, page: Int = 1, pageSize: Int? = null): Single<ProductsPage> =
                RestClient.apiServicesV2.products(siteId, productIds.joinToString(","), null, page, pageSize)

        /**
         * Filters by the "subscription" type with no id list. Errors are printed but still reach
         * the subscriber.
         */
        fun subscriptions(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> =
                RestClient.apiServicesV2.products(siteId, null, "subscription", page, pageSize)
                        .doOnError { it.printStackTrace() }
                        .map { productsPage -> productsPage }

        /**
         * Passes this instance along so the product client sends requests for the same site.
         */
        fun withProduct(productId: Long) = ProductRemoteAPIClient(productId, this)

        fun collection(collectionId: Long): Single<Collection> = RestClient.apiServicesV2.collection(siteId, collectionId)

        fun collectionApi(collection: Collection): CollectionRemoteApiClient = CollectionRemoteApiClient(collection, this)

        fun userApi(userId: String): UserRemoteApiClient = UserRemoteApiClient(userId, this)

        /**
         * Goes through OttClient rather than RestClient, casting the result to Video. A result of
         * another type fails the Single with ClassCastException.
         */
        fun video(videoId: Long): Single<Video> =
                OttClient.instance.getOttVideo(videoId)
                        .map { it as Video }

        /**
         * With a context, its id and type value narrow the up-next list; without one, only the
         * current video and page are sent.
         */
        fun upNextVideos(currentVideoId: Long, upNextContext: UpNextContext?, page: Int): Single<UpNextPageItemsPage> =
                upNextContext?.let {
                    RestClient.apiServicesV2.fetchUpNextVideos(siteId, currentVideoId, it.id, it.type?.value, page)
                } ?: run {
                    RestClient.apiServicesV2.fetchUpNextVideos(siteId, currentVideoId, page = page)
                }

        fun videoApi(video: Video): VideoRemoteApiClient = VideoRemoteApiClient(video)

        fun liveEventApi(liveEventId: Long): LiveEventRemoteApiClient = LiveEventRemoteApiClient(liveEventId, this)

        fun extraFileApi(extraFileId: Long): ExtrasRemoteApiClient = ExtrasRemoteApiClient(extraFileId, this)

        fun searchFilters(): Single<SearchFiltersResponse> =
                RestClient.apiServicesV2.searchFilters(siteId)

        fun searchFilterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> =
                RestClient.apiServicesV2.searchFilterOptions(siteId, filter.value, page)

        /**
         * Restricts results to videos and live events; a null filter map is sent as an empty map.
         */
        fun searchForVideos(query: String,
                            filtersMap: Map<SearchFilter, Set<SearchFilterOption>>? = null,
                            page: Int = 1,
                            pageSize: Int?): Single<ResultsPage> {
            val formattedFiltersMap = filtersMap?.format() ?: emptyMap()
            return RestClient.apiServicesV2.search(siteId, query, "video,live_event", filtersMap = formattedFiltersMap, page = page, pageSize = pageSize)
        }

        fun searchForVideos(searchableMetadata: SearchableMetadata,
                            filtersMap: Map<SearchFilter, Set<SearchFilterOption>>? = null,
                            page: Int = 1,
                            pageSize: Int?): Single<ResultsPage> {
            // Builds a field-scoped query such as "genre:drama" from the metadata's key and value.
            val query = "${searchableMetadata.queryKey}:${searchableMetadata.queryValue}"
            val formattedFiltersMap = filtersMap?.format() ?: emptyMap()
            return RestClient.apiServicesV2.search(siteId, query, "video,live_event", filtersMap = formattedFiltersMap, page = page, pageSize = pageSize)
        }

        /**
         * Same request as the video search but restricted to series, movies and playlists.
         */
        fun searchForCollections(query: String,
                                 filtersMap: Map<SearchFilter, Set<SearchFilterOption>>? = null,
                                 page: Int = 1,
                                 pageSize: Int?): Single<ResultsPage> {
            val formattedFiltersMap = filtersMap?.format() ?: emptyMap()
            return RestClient.apiServicesV2.search(siteId, query, "series,movie,playlist", filtersMap = formattedFiltersMap, page = page, pageSize = pageSize)
        }

        fun getConfig(): Single<SiteConfiguration> =
                RestClient.publicApiServices.getSiteConfig(siteId)
    }

    /**
     * Keeps only the pagination's current page and count and drops every item that is not a Video,
     * so the page can hold fewer items than the server returned.
     */
    fun CollectionItemsPage.toVideoListPage(): ItemListPage<Video> =
        ItemListPage(this.pagination.current, this.pagination.count, null, this.items.filterIsInstance<Video>())

    /**
     * Calls on the public service, which these methods use without a site client.
     */
    object PublicApi {
        // Sends the app's client credentials to start code-based sign-in.
        fun getAuthenticationCode(): Single<CodeResponse> =
                RestClient.publicApiServices.authenticateByCode(RestClient.clientCredentials)

        // The client id and secret default to the branded app values unless overridden.
        fun fetchOAuthToken(code: String,
                            clientId: String = Branded.oauthClientId,
                            clientSecret: String = Branded.oauthClientSecret): Single<OAuthToken> =
                RestClient.publicApiServices.fetchOAuthToken(code, clientId, clientSecret)

        fun getSiteConfig(siteId: String): Single<SiteConfiguration> =
                RestClient.publicApiServices.getSiteConfig(siteId)
    }

    /**
     * Drops filters with no chosen options, renames each key to "filters[<value>]" and joins
     * option values with commas. For example, a filter with value "genre" and options "a" and "b"
     * becomes "filters[genre]" mapped to "a,b".
     */
    private fun Map<SearchFilter, Set<SearchFilterOption>>.format() =
            filter { it.value.isNotEmpty() }
                    .mapKeys { "filters[${it.key.value}]" }
                    .mapValues { it.value.map { option -> option.value }.joinToString(",") }

    /**
     * Sent as the includeEvents argument on the category, collection, product item and watchlist
     * requests.
     */
    private const val includeEvents = 1
}
