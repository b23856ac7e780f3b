/*
 * Gives the app one entry point for site data, choosing per request between the remote API and
 * local storage. site(id) hands out a SiteApiClient, which builds the clients for products,
 * collections, videos, live events, extras and users; those clients read storage, call the network
 * and write results back. FetchPriorityStrategy picks the order of storage and network, and paged
 * item calls for page 1 emit a cached page plus a fresh remote page. Play states from
 * PlayStateController are merged into remote pages before they are emitted. OfflineContentApi
 * wraps the downloads database, and the top-level functions at the end are the small steps used
 * inside these chains.
 */
package tv.vhx.api.client

import androidx.lifecycle.LiveData
import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.core.TextTrack
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.completed
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getUrlForComments
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.NewComment
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.ProtectedAccountException
import tv.vhx.controllers.UserController
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.extension.getValueOrEmpty
import tv.vhx.extension.infoLog
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.UpNextContext
import tv.vhx.util.download.provider.DownloadStreamProvider
import tv.vhx.watching.ResumeManager

object VimeoOTTApiClient {

    /**
     * site() passes each site id and a factory lambda to this cache, so SiteApiClient instances
     * are obtained through it rather than built directly.
     */
    private val siteApiCache = ApiClientCacheByLong<VimeoOTTApiClient.SiteApiClient>()
    private val localStorage = VimeoOTTLocalStorage
    /**
     * AccountApiClient.delete compares the stored user email against this list and refuses to
     * delete any account found here.
     */
    private val protectedAccounts = listOf("protected.account@mail.example")
    val offlineContentApi = OfflineContentApi
    val publicApi = VimeoOTTRemoteApiClient.PublicApi

    /**
     * Only collectionsPageSize is forwarded to local storage when a new Settings value is
     * assigned; categoriesPageSize is not passed on by this setter.
     */
    var settings = Settings()
        set(value) {
            field = value
            localStorage.pageSize = field.collectionsPageSize
        }

    /**
     * The clear is scheduled on the IO scheduler and this call returns at once, so callers cannot
     * wait for it or see its errors.
     */
    fun clearLocalStorage(deleteOfflineContent: Boolean) {
        Schedulers.io().scheduleDirect {
            localStorage.clear(deleteOfflineContent)
        }
    }

    /**
     * Suspends on the IO dispatcher until OfflineContentApi.deleteAll has returned.
     */
    suspend fun clearOfflineContent() {
        withContext(Dispatchers.IO) {
            offlineContentApi.deleteAll()
        }
    }

    fun site(siteId: Long): SiteApiClient {
        return siteApiCache.get(siteId) {
            SiteApiClient(siteId)
        }
    }

    data class Settings(
        val categoriesPageSize: Int = 15,
        val collectionsPageSize: Int = 50
    )

    /**
     * Scopes every request to one site: the remote client is keyed by the site id as a string and
     * the storage by the numeric id. Product and user clients go through per-id caches, while
     * collection, video, live event and extra clients are built anew on every call.
     */
    class SiteApiClient(val siteId: Long) {
        private val userApiClientCache = ApiClientCacheByString<VimeoOTTApiClient.UserApiClient>()
        val remoteApiClient = VimeoOTTRemoteApiClient.SiteRemoteAPIClient(siteId.toString())
        val siteStorage: VimeoOTTLocalStorage.SiteStorage = localStorage.withSite(siteId)

        private val productApiCache = ApiClientCacheByLong<VimeoOTTApiClient.ProductApiClient>()

        val searchApi: VimeoOTTApiClient.SearchApiClient by lazy {
            VimeoOTTApiClient.SearchApiClient(this)
        }

        /**
         * The remote page is handed to categoriesPageFrom, which stores it, and the page emitted
         * is the one storage returns; work runs on the IO scheduler.
         */
        fun categories(page: Int): Single<CategoriesPage> {
            return remoteApiClient.categories(page)
                .flatMap {
                    categoriesPageFrom(it)
                }
                .subscribeOn(Schedulers.io())
        }

        fun product(productId: Long): VimeoOTTApiClient.ProductApiClient {
            return productApiCache.get(productId) {
                ProductApiClient(productId, this)
            }
        }

        /**
         * The response is cut down to the requested ids and then ordered by their position in
         * productIds. Example: ids [7, 3] and a response of [3, 9, 7] give [3, 7] after filtering
         * and [7, 3] after sorting. The pagination from the response is kept as it is.
         */
        fun products(productIds: List<Long>, page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            return remoteApiClient.products(productIds, page, pageSize)
                .map {
                    productsWithIds(productIds, it)
                }
                .map {
                    productsSorted(productIds, it)
                }
        }

        fun subscriptions(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            return remoteApiClient.subscriptions(page, pageSize)
        }

        fun collection(collection: Collection): VimeoOTTApiClient.CollectionApiClient {
            return collection(collection.id)
        }

        /**
         * Each call builds a new client, so the remote client that CollectionApiClient memoizes
         * lives only as long as the returned instance.
         */
        fun collection(collectionId: Long): VimeoOTTApiClient.CollectionApiClient {
            return CollectionApiClient(collectionId, this)
        }

        fun video(video: Video): VimeoOTTApiClient.VideoApiClient {
            return VideoApiClient(video, this)
        }

        fun video(videoId: Long): VimeoOTTApiClient.VideoApiClient {
            return VideoApiClient(videoId, this)
        }

        fun liveEvent(liveEventId: Long): VimeoOTTApiClient.LiveEventApiClient {
            return VimeoOTTApiClient.LiveEventApiClient(liveEventId, this)
        }

        fun extra(extraFileId: Long): VimeoOTTApiClient.ExtrasApiClient {
            return VimeoOTTApiClient.ExtrasApiClient(extraFileId, this)
        }

        /**
         * The user client comes from a per-user-id cache, so its lazily built managers belong to
         * whichever instance that cache returns.
         */
        fun user(userId: String): VimeoOTTApiClient.UserApiClient {
            return userApiClientCache.get(userId) {
                UserApiClient(userId, this)
            }
        }
    }

    /**
     * The product storage is created from the product id alone, not from the site storage, while
     * the remote client is derived from the site's remote client.
     */
    class ProductApiClient(val productId: Long, siteApiClient: SiteApiClient) {
        private val productRemoteAPIClient = siteApiClient.remoteApiClient.withProduct(productId)
        private val productStorage = VimeoOTTLocalStorage.ProductStorage(productId)

        /**
         * LOCAL reads storage only; COMBINED reads storage and, on any error, fetches remotely and
         * saves; any other strategy fetches remotely first and falls back to storage on error,
         * without saving the remote product.
         */
        fun get(fetchStrategy: FetchPriorityStrategy = FetchPriorityStrategy.COMBINED): Single<OTTProduct> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> {
                    productStorage.get()
                }

                FetchPriorityStrategy.COMBINED -> {
                    productStorage.get().onErrorResumeNext { fetchRemoteAndSave() }
                }

                else -> {
                    productRemoteAPIClient.get().onErrorResumeNext { productStorage.get() }
                }
            }
        }

        /**
         * The product is emitted only after the save completes, so a failed save fails the whole
         * Single.
         */
        private fun fetchRemoteAndSave(): Single<OTTProduct> {
            return productRemoteAPIClient
                .get()
                .flatMap { product ->
                    productStorage.save(product).toSingle { product }
                }
        }

        /**
         * The remote branch saves the fetched items under the page number before emitting the
         * page, and PlayStateController then updates the page's play states. For page 1 without
         * forceUpdate, the stored items become a one-page result; an empty or failing cache
         * switches to the remote Single, and the remote Single is merged in, so subscribers can
         * get both pages as each finishes. Other pages, or forceUpdate, go to the network only.
         */
        fun items(page: Int = 1, pageSize: Int? = null, forceUpdate: Boolean = false): Flowable<CollectionItemsPage> {
            val remoteFetchSingle = productRemoteAPIClient
                .items(page, pageSize)
                .flatMap { productItemsPage ->
                    productStorage
                        .saveItems(productItemsPage.items, page)
                        .andThen(Single.just(productItemsPage))
                }

            val playStateUpdatedSingle = PlayStateController
                .updatePlayStatesCollectionItemsPage(remoteFetchSingle)

            val itemsFlowable = if (page == 1 && !forceUpdate) {
                productStorage
                    .items()
                    .map { productItemsFrom(it) }
                    .map { items -> productItemsPage(items) }
                    .onErrorResumeNext {
                        productItemsFallback(playStateUpdatedSingle, it)
                    }
                    .mergeWith(playStateUpdatedSingle)
            } else {
                playStateUpdatedSingle.toFlowable()
            }

            return itemsFlowable.subscribeOn(Schedulers.io())
        }
    }

    class CollectionApiClient(val collectionId: Long, val siteApiClient: SiteApiClient) {
        /**
         * Filled in by getAsyncRemoteClient after the first successful collection lookup; later
         * calls on this instance reuse it without a lookup.
         */
        private var cachedCollectionRemoteApiClient: VimeoOTTRemoteApiClient.CollectionRemoteApiClient? = null

        private val collectionStorage = siteApiClient.siteStorage.collection(collectionId)

        fun getCached(): Single<Collection> {
            return collectionStorage.get()
                .subscribeOn(Schedulers.io())
        }

        /**
         * The fetched collection is passed to save(), and what storage returns is emitted.
         */
        fun getRemote(): Single<Collection> {
            return siteApiClient.remoteApiClient
                .collection(collectionStorage.collectionId)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    save(it)
                }
        }

        /**
         * Negative ids name collections served by the signed-in user's managers: -1 resume, -3
         * purchases, -2 my list. When the manager is null, the exception is thrown by this call
         * itself, not delivered through the Single. Other ids go to the network when forceUpdate
         * is true, and otherwise read the cache and fall back to the network on any error.
         */
        fun get(forceUpdate: Boolean = false): Single<Collection> {
            return when {
                // Resume collection
                collectionId == -1L -> UserController.getResumeManager()?.getAsyncCollection() ?: throw UserNotAuthenticatedException()
                // Purchases collection
                collectionId == -3L -> UserController.getPurchasesManager()?.getAsyncCollection() ?: throw UserNotAuthenticatedException()
                // My List collection
                collectionId == -2L -> UserController.getMyListManager()?.getAsyncCollection() ?: throw UserNotAuthenticatedException()
                forceUpdate -> getRemote()
                else -> getCached().onErrorResumeNext(getRemote())
            }
        }

        /**
         * Unlike get(forceUpdate), this overload has no case for negative ids; REMOTE goes to the
         * network with no storage fallback.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Single<Collection> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> {
                    getCached()
                }

                FetchPriorityStrategy.COMBINED -> {
                    getCached().onErrorResumeNext { getRemote() }
                }

                else -> {
                    getRemote()
                }
            }
        }

        fun save(collection: Collection): Single<Collection> {
            return collectionStorage.save(collection)
        }

        fun contains(item: Item): Single<Boolean> {
            return collectionStorage.collectionContains(item)
        }

        /**
         * A null stored title becomes an empty string.
         */
        fun getAnalyticsTitle(): String {
            return collectionStorage.getAnalyticsTitle().orEmpty()
        }

        /**
         * Without a memoized client, this resolves the collection through get(), so virtual
         * negative ids go through the user managers and may throw before a Single exists, then
         * builds the remote client from the collection and keeps it.
         */
        private fun getAsyncRemoteClient(): Single<VimeoOTTRemoteApiClient.CollectionRemoteApiClient> {
            cachedCollectionRemoteApiClient?.let {
                return Single.just(it)
            }

            return get().map {
                val remoteClient = siteApiClient.remoteApiClient.collectionApi(it)
                cachedCollectionRemoteApiClient = remoteClient
                remoteClient
            }
        }

        /**
         * The remote branch fetches the page with sortBy, stores it, and emits what saveItems
         * returns, after which play states are updated.
         */
        fun items(page: Int = 1, pageSize: Int? = null, forceUpdate: Boolean = false, sortBy: String? = null): Flowable<CollectionItemsPage> {
            val remoteFetchSingle = getAsyncRemoteClient()
                .flatMap {
                    collectionItemsRemote(it, page, pageSize, sortBy)
                }
                .flatMap { collectionItemsPage ->
                    collectionStorage
                        .saveItems(collectionItemsPage, page)
                }

            val remotePlayStatesSingle = PlayStateController
                .updatePlayStatesCollectionItemsPage(remoteFetchSingle)
            // This variant turns any remote failure into an empty page, so callers outside the
            // cached path get an empty result instead of an error.
            val playStateUpdatedSingle = remotePlayStatesSingle
                // Fall back to an empty page when the remote fetch fails
                .onErrorReturn {
                    CollectionItemsPage(emptyList(), Pagination.empty)
                }

            // For page 1 without forceUpdate, stored items are emitted first; an empty or failing
            // cache falls back to the error-swallowing remote Single. The merged remote page
            // completes silently on error. Example: with 3 cached items and the network down, the
            // Flowable emits one page of 3 items and completes.
            val itemsFlowable = if (page == 1 && !forceUpdate) {
                collectionStorage
                    .items()
                    .map { collectionItemsPage(it) }
                    .onErrorResumeNext {
                        collectionItemsFallback(playStateUpdatedSingle, it)
                    }
                    // a failed refresh leaves the cached page as it is
                    .toFlowable().mergeWith(remotePlayStatesSingle.toMaybe().onErrorComplete().toFlowable())
            } else {
                playStateUpdatedSingle.toFlowable()
            }

            return itemsFlowable.subscribeOn(Schedulers.io())
        }

        /**
         * Without a stored user id, no request is made and an empty page is returned.
         */
        fun resume(): Single<ItemListPage<Video>> {
            val userId = VHXApplication.preferences.userId
            if (userId != null) {
                return getAsyncRemoteClient()
                    .flatMap {
                        resumeCollectionItems(userId, it)
                    }.subscribeOn(Schedulers.io())
            } else {
                return Single.just(ItemListPage())
            }
        }
    }

    /**
     * liveEventStorage is one site-level live event store, and the event id is passed to each get.
     */
    class LiveEventApiClient(private val liveEventId: Long, private val siteApiClient: SiteApiClient) {
        val liveEventStorage = siteApiClient.siteStorage.liveEvent()

        /**
         * LOCAL emits the stored event only. REMOTE fetches and saves, then passes the result
         * through saveLiveEventFromRemote, which saves it again. COMBINED emits the stored event,
         * or a remote one if storage fails, and then always fetches and emits a fresh remote
         * event. Flowable.defer builds that second request only once the first value has
         * completed.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<LiveEvent> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> {
                    siteApiClient.siteStorage.liveEvent().get(liveEventId).toFlowable()
                }

                FetchPriorityStrategy.REMOTE -> {
                    fetchRemoteAndSave().flatMap {
                        saveLiveEventFromRemote(liveEventStorage, it)
                    }.toFlowable()
                }

                FetchPriorityStrategy.COMBINED -> {
                    siteApiClient.siteStorage.liveEvent().get(liveEventId)
                        .onErrorResumeNext { fetchRemoteAndSave() }
                        .toFlowable()
                        .concatWith(
                            Flowable.defer {
                                fetchRemoteAndSave().toFlowable()
                            }
                        )
                }
            }
        }

        /**
         * Emits the event returned by saveAsync, so a storage failure fails the fetch.
         */
        private fun fetchRemoteAndSave(): Single<LiveEvent> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId)
                .get()
                .flatMap {
                    liveEventStorage.saveAsync(it)
                }
        }

        fun pastVideos(page: Int = 1, sortBy: String? = null, pageSize: Int? = null): Single<VideosPage> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).pastVideos(page, sortBy, pageSize)
        }

        /**
         * Leaves sortBy to the remote client's default.
         */
        fun pastVideos(page: Int = 1, pageSize: Int? = null): Single<VideosPage> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).pastVideos(page, pageSize = pageSize)
        }

        fun getStatus(): Single<LatestVideoLiveStatus> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).status()
        }
    }

    /**
     * Extras have no local storage; every get goes to the network.
     */
    class ExtrasApiClient(private val extraFileId: Long, private val siteApiClient: SiteApiClient) {
        private val extrasRemoteApiClient = VimeoOTTRemoteApiClient.ExtrasRemoteApiClient(extraFileId, siteApiClient.remoteApiClient)

        fun get(): Single<ExtraFile> {
            return extrasRemoteApiClient.get()
        }
    }

    /**
     * The managers and sub-clients are lazy, so each is built on first use and then shared within
     * this instance; the three managers wrap the matching API clients.
     */
    class UserApiClient(val userId: String, val siteApiClient: SiteApiClient) {
        val remoteApiClient = VimeoOTTRemoteApiClient.UserRemoteApiClient(userId, siteApiClient.remoteApiClient)
        val resumeManager: ResumeManager by lazy {
            ResumeManager(resumeApi)
        }
        val myListManager: MyListManager by lazy {
            MyListManager(myListApi)
        }
        val purchasesManager: PurchasesManager by lazy {
            PurchasesManager(purchasesApi)
        }
        val playStateApi: VimeoOTTApiClient.PlayStateApiClient by lazy {
            VimeoOTTApiClient.PlayStateApiClient(this)
        }
        val myListApi: VimeoOTTApiClient.MyListApiClient by lazy {
            VimeoOTTApiClient.MyListApiClient(this)
        }
        val resumeApi: VimeoOTTApiClient.ResumeApiClient by lazy {
            VimeoOTTApiClient.ResumeApiClient(this)
        }

        val purchasesApi: VimeoOTTApiClient.PurchasesApiClient by lazy {
            VimeoOTTApiClient.PurchasesApiClient(this)
        }

        val accountApi: VimeoOTTApiClient.AccountApiClient by lazy {
            VimeoOTTApiClient.AccountApiClient(this)
        }
    }

    class PlayStateApiClient(private val userApiClient: UserApiClient) {
        private val playStateStorage = userApiClient.siteApiClient.siteStorage.playStates()

        /**
         * Remote play states are fetched for the ids, and only PlayState instances are kept. Each
         * is compared with the stored one, read by blockingGet on the thread running this flatMap;
         * runCatching turns a missing or failing read into null. The later timestamp wins, and a
         * tie keeps the remote one. Example: local 200 against remote 150 keeps local. Ids with no
         * remote play state are not in the result, and a non-empty result is saved before it is
         * emitted.
         */
        fun updatePlayStateFor(videoIds: List<Long>): Single<List<PlayState>> {
            return OttClient.instance.playStatesFor(userApiClient.userId, videoIds)
                .flatMap { playStates ->
                    val ottPlayState = playStates.filterIsInstance<PlayState>()
                    val newPlayStates: List<PlayState> = ottPlayState
                        .map {
                            val localPlayState: PlayState? = runCatching {
                                playStateStorage.getPlayStateForVideo(it.videoId).blockingGet()
                            }.getOrNull()
                            if (localPlayState != null && localPlayState.timestamp > it.timestamp) localPlayState else it
                        }

                    val shouldSaveNewPlayStates = newPlayStates.isNotEmpty()

                    when {
                        shouldSaveNewPlayStates -> playStateStorage.save(*newPlayStates.toTypedArray()).andThen(Single.just(newPlayStates))
                        else -> Single.just(newPlayStates)
                    }
                }
        }
    }

    class ResumeApiClient(private val userApiClient: UserApiClient) {

        /**
         * Fetches the user's resume page and lets PlayStateController update its play states.
         */
        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return userApiClient.remoteApiClient
                .getResume(page, pageSize)
                .let {
                    PlayStateController.updatePlayStatesCollectionItemsPage(it)
                }
        }
    }

    class MyListApiClient(private val userApiClient: UserApiClient) {

        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return userApiClient.remoteApiClient
                .getWatchlist(page, pageSize)
                .let { PlayStateController.updatePlayStatesCollectionItemsPage(it) }
        }

        /**
         * The params map is passed unchanged to the remote watchlist call, and the same holds for
         * remove.
         */
        fun add(params: HashMap<String, String>): Completable {
            return userApiClient.remoteApiClient.addToWatchList(params)
        }

        fun remove(params: HashMap<String, String>): Completable {
            return userApiClient.remoteApiClient.removeFromWatchList(params)
        }
    }

    class AccountApiClient(private val userApiClient: UserApiClient) {
        /**
         * The email check runs when delete() is called, so a listed account gets an error
         * Completable without any request; the rest runs on the IO scheduler.
         */
        fun delete(): Completable {
            return when {
                VHXApplication.preferences.userEmail in protectedAccounts -> Completable.error(ProtectedAccountException())
                else -> {
                    RestClient.apiServices
                        .deleteAccount(userApiClient.userId)
                }
            }.subscribeOn(Schedulers.io())
        }
    }

    /**
     * purchaseStorage is one shared object, not scoped to this user.
     */
    class PurchasesApiClient(private val userApiClient: UserApiClient) {
        private val purchaseStorage = VimeoOTTLocalStorage.PurchaseStorage

        companion object {
            /**
             * Global and mutable: while it is non-null, items() overwrites expiresAt on every
             * purchased product before it is stored.
             */
            var forceExpiresAt: Date? = null
        }

        /**
         * Maps the page through purchasesProducts, which may force expiry dates, then stores the
         * purchase infos and emits the same page after the save completes.
         */
        fun items(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            return userApiClient.remoteApiClient
                .userProducts(page, pageSize)
                .map { userProductsPage ->
                    purchasesProducts(userProductsPage)
                }
                .flatMap { products ->
                    purchasesProductsFlatten(products)
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Removes the stored purchase for the product from local storage only; no remote call is
         * made.
         */
        fun delete(productId: Long): Completable {
            return purchaseStorage.delete(productId)
        }

        fun listExpired(): Single<List<PurchaseInfo>> {
            return purchaseStorage.listExpired()
        }
    }

    /**
     * Forwards every call to the offline-content part of local storage; save, update and delete
     * also write an info log with the id and legacy status.
     */
    object OfflineContentApi {
        fun getAllVideos(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.getAll()
        }

        fun getAllAsLiveData(): LiveData<List<OfflineVideo>> {
            return localStorage.offlineContent.allAsLiveData()
        }

        fun getAllAsFlow(): Flow<List<OfflineVideo>> {
            return localStorage.offlineContent.allAsFlow()
        }

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> {
            return localStorage.offlineContent.getAsFlowable(videoId)
        }

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> {
            return localStorage.offlineContent.firstWaitingConnectionDownload()
        }

        fun firstQueuedDownload(): Single<OfflineVideo> {
            return localStorage.offlineContent.firstQueuedDownload()
        }

        fun countRunningDownloads(): Int {
            return localStorage.offlineContent.countRunningDownloads()
        }

        fun get(offlineVideoId: Long): Single<OfflineVideo> {
            return localStorage.offlineContent.get(offlineVideoId)
        }

        fun has(offlineVideoId: Long): Single<Boolean> {
            return localStorage.offlineContent.has(offlineVideoId)
        }

        /**
         * The download tracker is asked first, keyed by the id as a string; only when it has no
         * record does the stored flag decide.
         */
        fun hasCompleted(offlineVideoId: Long): Single<Boolean> {
            val download: Download? = DownloadUtil.getInstance().downloadTracker.getDownload(offlineVideoId.toString())

            return if (download != null) {
                Single.just(download.completed)
            } else {
                localStorage.offlineContent.hasCompleted(offlineVideoId)
            }
        }

        fun getApiTextTracks(offlineVideoId: Long): Single<List<ApiTextTrack>> {
            return localStorage.offlineContent.getApiTextTracks(offlineVideoId)
        }

        fun getQueuedApiTextTracks(): Single<List<ApiTextTrack>> {
            return localStorage.offlineContent.getQueuedTextTracks()
        }

        fun deleteAll() {
            localStorage.offlineContent.deleteAll()
        }

        fun save(offlineVideo: OfflineVideo) {
            this.infoLog("[DATABASE] - SAVING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.getLegacyStatus()}")
            localStorage.offlineContent.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            this.infoLog("[DATABASE] - UPDATING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.getLegacyStatus()}")
            localStorage.offlineContent.update(offlineVideo)
        }

        fun save(apiTextTrack: ApiTextTrack) {
            localStorage.offlineContent.save(apiTextTrack)
        }

        fun delete(offlineVideo: OfflineVideo) {
            this.infoLog("[DATABASE] - DELETING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.getLegacyStatus()}")
            localStorage.offlineContent.delete(offlineVideo)
        }

        suspend fun delete(offlineVideoId: Long) {
            this.infoLog("[DATABASE] - DELETING OfflineVideo - id:$offlineVideoId;")
            localStorage.offlineContent.delete(offlineVideoId)
        }

        /**
         * Passes the optional license values through as given, with 0 and null when omitted.
         */
        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, expirationDate: Long = 0L, offlineLicenseId: ByteArray? = null) {
            localStorage.offlineContent.updateLicense(offlineVideoId, licenseUrl, expirationDate, offlineLicenseId)
        }

        fun updateDownloadPath(id: Long, path: String) {
            localStorage.offlineContent.updateDownloadPath(id, path)
        }

        suspend fun completedLegacyDownloads(): List<OfflineVideo> {
            return localStorage.offlineContent.completedDownloads()
        }

        fun notCompletedDownloads(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.notCompletedDownloads()
        }

        suspend fun getNextDownloadOrder(): Int {
            return localStorage.offlineContent.getNextDownloadOrder()
        }

        fun countOfflineVideos(): Single<Int> {
            return localStorage.offlineContent.countOfflineVideos()
        }
    }

    /**
     * Thin site-scoped search calls, each routing its results through PlayStateController before
     * they are emitted.
     */
    class SearchApiClient(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {
        fun filters(): Single<SearchFiltersResponse> =
            siteApiClient.remoteApiClient.searchFilters()

        fun filterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> =
            siteApiClient.remoteApiClient.searchFilterOptions(filter, page)

        /**
         * The query overload routes its results through updateResultsPlayStates, while the
         * metadata overload below uses updatePlayStatesResultsPage.
         */
        fun videos(
            query: String,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return siteApiClient.remoteApiClient.searchForVideos(
                query,
                selectedFilters,
                page,
                pageSize
            ).let { PlayStateController.updateResultsPlayStates(it) }
        }

        fun videos(
            searchableMetadata: SearchableMetadata,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return siteApiClient.remoteApiClient.searchForVideos(
                searchableMetadata,
                selectedFilters,
                page,
                pageSize
            ).let { PlayStateController.updatePlayStatesResultsPage(it) }
        }

        fun collections(
            query: String,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return siteApiClient.remoteApiClient.searchForCollections(
                query,
                selectedFilters,
                page,
                pageSize
            ).let {
                PlayStateController.updateResultsPlayStates(it)
            }
        }
    }

    /**
     * The private constructor takes the storage directly; the public ones build it from the id or
     * from a Video object, so a client made from a Video can use that object's data in storage.
     */
    class VideoApiClient private constructor(
        val videoId: Long,
        private val siteApiClient: SiteApiClient,
        val videoStorage: VimeoOTTLocalStorage.VideoStorage
    ) {

        constructor(videoId: Long, siteApiClient: SiteApiClient) : this(videoId, siteApiClient, siteApiClient.siteStorage.video(videoId))

        constructor(video: Video, siteApiClient: SiteApiClient) : this(video.id, siteApiClient, siteApiClient.siteStorage.video(video))

        /**
         * videoFromRemote only wraps the video, so this fetches, saves through saveAsync and emits
         * what storage returns.
         */
        private fun fetchRemoteAndSave(): Single<Video> {
            return siteApiClient.remoteApiClient
                .video(videoId)
                .flatMap {
                    videoFromRemote(it)
                }
                .flatMap {
                    videoStorage.saveAsync(it)
                }
        }

        /**
         * LOCAL and COMBINED read through a new storage handle from the video id, not
         * videoStorage. REMOTE saves twice, once in fetchRemoteAndSave and once in
         * saveVideoFromRemote. COMBINED emits the stored video, or a remote one when storage
         * fails, and then a fresh remote one built by defer.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<Video> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> {
                    siteApiClient.siteStorage.video(videoId).get().toFlowable()
                }

                FetchPriorityStrategy.REMOTE -> {
                    fetchRemoteAndSave().flatMap {
                        saveVideoFromRemote(videoStorage, it)
                    }.toFlowable()
                }

                FetchPriorityStrategy.COMBINED -> {
                    siteApiClient.siteStorage.video(videoId).get()
                        .onErrorResumeNext { fetchRemoteAndSave() }
                        .toFlowable()
                        .concatWith(
                            Flowable.defer {
                                fetchRemoteAndSave().toFlowable()
                            }
                        )
                }
            }
        }

        @Deprecated("Use get(fetchStrategy: FetchPriorityStrategy) instead")
        fun get(forceUpdate: Boolean = false): Single<Video> {
            // The REMOTE Flowable passed to onErrorResumeNext is built at once but subscribed only
            // if the local read fails; firstOrError keeps the first video.
            val responseSingle = if (forceUpdate) get(FetchPriorityStrategy.REMOTE).firstOrError() else get(FetchPriorityStrategy.LOCAL).onErrorResumeNext(get(FetchPriorityStrategy.REMOTE)).firstOrError()

            return responseSingle.subscribeOn(Schedulers.io())
        }

        fun getTitle(): String {
            return videoStorage.getTitle().orEmpty()
        }

        /**
         * The stream provider runs only when the Single is subscribed; no scheduler is set here.
         */
        fun downloadStream(): Single<OttStream> {
            return Single.fromCallable { DownloadStreamProvider(videoId).getStream() }
        }

        /**
         * Remote tracks are tagged with this video id; on any error, the tracks stored for offline
         * use are emitted instead.
         */
        fun apiTextTracks(): Single<List<ApiTextTrack>> {
            return OttClient.instance.textTracksFor(videoId)
                .map { tracks ->
                    tracks.map { textTrack: TextTrack ->
                        ApiTextTrack(textTrack, videoId)
                    }
                }
                .onErrorResumeNext {
                    offlineContentApi.getApiTextTracks(videoId)
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * On a storage miss with a stored user id, this builds a UserApiClient directly and
         * refreshes the play state remotely; first() throws when the list is empty, so the Single
         * fails. Without a user id, the original error is rethrown.
         */
        fun playState(): Single<PlayState> {
            return videoStorage
                .playState()
                .onErrorResumeNext {
                    val userId = VHXApplication.preferences.userId

                    if (userId != null) {
                        UserApiClient(userId, siteApiClient)
                            .playStateApi
                            .updatePlayStateFor(listOf(videoStorage.videoId))
                            .map {
                                it.first()
                            }
                    } else {
                        throw it
                    }
                }
                .subscribeOn(Schedulers.io())
        }

        fun upNextVideos(upNextContext: UpNextContext? = null, page: Int = 1): Single<UpNextPageItemsPage> = siteApiClient.remoteApiClient.upNextVideos(videoId, upNextContext, page)

        /**
         * Writes the play state to local storage only.
         */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable {
            return videoStorage.updatePlayState(timecodeInSecs, durationInSecs)
        }

        /**
         * Uses COMBINED, so it can emit twice, first from storage and then from the network; a
         * null productIds becomes an empty list.
         */
        fun productIds(): Flowable<List<Long>> {
            return this.get(fetchStrategy = FetchPriorityStrategy.COMBINED).map {
                it.productIds ?: emptyList()
            }
        }
    }

    /**
     * The comments URL is computed once at construction, and replies reuse it.
     */
    class ItemCommentsApiClient(private val item: OttVideo) {

        val url = item.getUrlForComments()

        fun comments(page: Int = 1): Single<ItemListPage<Comment>> {
            return RestClient.apiServices.listCommentsForVideo(item.id, page)
        }

        fun comment(comment: Comment): CommentApiClient {
            return CommentApiClient(this, comment)
        }

        fun post(content: String): Single<Comment> {
            return RestClient.apiServices.postComment(NewComment(content, item.id))
        }

        /**
         * Reply calls use the parent comment's id together with the item's comments URL.
         */
        class CommentApiClient(private val itemCommentsApiClient: ItemCommentsApiClient, private val comment: Comment) {
            /**
             * Replies - scoped per comment
             */
            fun replies(page: Int = 1): Single<ItemListPage<Comment>> {
                return RestClient.apiServices.listRepliesForComment(comment.id, itemCommentsApiClient.url, page)
                    .map {
                        repliesPageFrom(it)
                    }
            }

            /**
             * Post new - scoped per comment
             */
            fun post(content: String): Single<Comment> {
                // The new comment carries the parent comment's self link, read through
                // getValueOrEmpty, and the item id.
                return RestClient.apiServices.postComment(NewComment(content, itemCommentsApiClient.item.id, comment.links.self.href.getValueOrEmpty()))
            }

            fun report(): Completable {
                return RestClient.apiServices.reportComment(comment.id)
            }

            fun delete(): Completable {
                return RestClient.apiServices.deleteComment(comment.id)
            }
        }
    }
    /**
     * LOCAL means storage only and COMBINED means storage first and then the network; REMOTE
     * differs by client, since products fall back to storage while videos and live events do not.
     */
    enum class FetchPriorityStrategy {
        LOCAL,
        REMOTE,
        COMBINED
    }
}

/**
 * Stores the page, and the stored result becomes the emitted page.
 */
fun categoriesPageFrom(page: CategoriesPage): Single<CategoriesPage> = VimeoOTTLocalStorage.storeCategories(page)

fun collectionItemsRemote(
    client: VimeoOTTRemoteApiClient.CollectionRemoteApiClient,
    page: Int,
    pageSize: Int?,
    sortBy: String?
): Single<CollectionItemsPage> = client.items(page, pageSize, sortBy)

/** The cached items as a first page; none cached is an error, so that the remote page is fetched instead. */
fun collectionItemsPage(items: List<Item>): CollectionItemsPage =
    CollectionItemsPage(items.ifEmpty { throw NoSuchElementException("No cached items") }, Pagination(1, items.size, null, null, null))

/**
 * Ignores the error and returns the remote Single, so any cache failure, including the empty-cache
 * error, leads to a remote fetch.
 */
fun collectionItemsFallback(remote: Single<CollectionItemsPage>, error: Throwable): Single<CollectionItemsPage> = remote

fun resumeCollectionItems(userId: String, client: VimeoOTTRemoteApiClient.CollectionRemoteApiClient): Single<ItemListPage<Video>> =
    client.resume(userId)

/**
 * Keeps only items whose id was requested, with the pagination left untouched.
 */
fun productsWithIds(productIds: List<Long>, page: ProductsPage): ProductsPage =
    ProductsPage(page.items.filter { it.id in productIds }, page.pagination)

/**
 * indexOf gives each item its position in the request; an id not in the list would get -1 and sort
 * first, but productsWithIds has already removed those.
 */
fun productsSorted(productIds: List<Long>, page: ProductsPage): ProductsPage =
    ProductsPage(page.items.sortedBy { productIds.indexOf(it.id) }, page.pagination)

/**
 * An empty cache becomes an error, so ProductApiClient.items switches to the remote fetch.
 */
fun productItemsFrom(items: List<Item>): List<Item> = items.ifEmpty { throw NoSuchElementException("No cached items") }

/**
 * Treats the cached items as one complete page: page 1 with size equal to the item count.
 */
fun productItemsPage(items: List<Item>): CollectionItemsPage = CollectionItemsPage(items, Pagination(1, items.size, null, null, null))

/**
 * Returns the remote Single whatever the error was.
 */
fun productItemsFallback(remote: Single<CollectionItemsPage>, error: Throwable): Single<CollectionItemsPage> = remote

/**
 * Wraps the video unchanged, so the chain can go on with flatMap.
 */
fun videoFromRemote(video: Video): Single<Video> = Single.just(video)

/**
 * Used after fetchRemoteAndSave, so the video passes through saveAsync a second time.
 */
fun saveVideoFromRemote(storage: VimeoOTTLocalStorage.VideoStorage, video: Video): Single<Video> = storage.saveAsync(video)

/**
 * Used after fetchRemoteAndSave, so the live event passes through saveAsync a second time.
 */
fun saveLiveEventFromRemote(storage: VimeoOTTLocalStorage.LiveEventStorage, liveEvent: LiveEvent): Single<LiveEvent> =
    storage.saveAsync(liveEvent)

/** The user's products, with the expiry date forced for tests of expired purchases. */
fun purchasesProducts(page: ProductsPage): ProductsPage = page.apply {
    // apply changes the page passed in and returns that same instance; with forceExpiresAt null,
    // nothing is touched.
    VimeoOTTApiClient.PurchasesApiClient.forceExpiresAt?.let { date ->
        items.filterIsInstance<PurchasedProduct>().forEach { it.purchaseInfo.expiresAt = date }
    }
}

/** Stores the purchases of the page, for the offline checks. */
fun purchasesProductsFlatten(page: ProductsPage): Single<ProductsPage> =
    VimeoOTTLocalStorage.PurchaseStorage.save(page.items.filterIsInstance<PurchasedProduct>().map { it.purchaseInfo }).toSingleDefault(page)

/**
 * Returns the replies page unchanged.
 */
fun repliesPageFrom(page: ItemListPage<Comment>): ItemListPage<Comment> = page
