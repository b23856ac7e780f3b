/*
 * Keeps the app's content in two Room databases, the main one and an offline-content one, behind
 * RxJava, LiveData, Flow and suspend calls. Callers start from withSite and get per-collection or
 * per-video storage objects, or use the nested singletons for play states, live events, purchases
 * and offline videos. The children of a collection or product are stored as their own rows plus
 * ItemRelationship rows holding parent id, parent type (0 product, 1 collection), child type and
 * an ordering index. Reading rebuilds the children in index order. Only the Collection, Product
 * and Video storage instances cache a loaded object.
 */
package tv.vhx.api.client.local

import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.room.EmptyResultSetException
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.flow.Flow
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.liveevents.LiveEventDao
import tv.vhx.api.client.local.products.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.ApiTextTrackDao
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.ChildTypes
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.item.ParentType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ItemsPage
import tv.vhx.extension.orZero

object VimeoOTTLocalStorage {
    /**
     * Each DAO is a getter, so every access fetches it again from VHXApplication and no DAO
     * reference is kept between calls. Play states, offline videos and text tracks come from
     * offlineContentDatabase; the rest come from database.
     */
    private val productsDao: ProductDao get() = VHXApplication.database.products()
    private val purchasesDao: PurchaseDao get() = VHXApplication.database.purchases()
    private val collectionDao: CollectionDao get() = VHXApplication.database.collections()
    private val videoDao: VideoDao get() = VHXApplication.database.videos()
    private val videoFileDao: VideoFileDao get() = VHXApplication.database.videoFiles()
    private val playStateDao: PlayStateDao get() = VHXApplication.offlineContentDatabase.playStates()
    private val liveEventDao: LiveEventDao get() = VHXApplication.database.liveEvents()

    private val offlineVideoDao: OfflineVideoDao get() = VHXApplication.offlineContentDatabase.offlineVideos()

    private val apiTextTracksDao: ApiTextTrackDao get() = VHXApplication.offlineContentDatabase.apiTextTracks()

    /**
     * Turns a page number into an absolute relationship index in ItemRelationshipStorage.save.
     * Page 3 with 50 starts at index 100. Changing it between saving pages of the same parent
     * shifts where later pages land.
     */
    var pageSize = 50

    /**
     * VideoStorage.save reaches the offline video rows through this.
     */
    val offlineContent = OfflineStorage

    /**
     * Runs each delete on the calling thread, in order, and blocks on the purchase delete. The
     * first exception stops the remaining deletes and is only logged, so later tables keep their
     * rows. Play states sit in the offline-content database but are cleared whatever the flag is.
     */
    fun clear(deleteOfflineContent: Boolean) {
        try {
            collectionDao.deleteAll()
            productsDao.deleteAll()
            purchasesDao.deleteAll().blockingAwait()
            videoDao.deleteAll()
            videoFileDao.deleteAll()
            playStateDao.deleteAll()
            liveEventDao.deleteAll()
            if (deleteOfflineContent) clearOfflineContent()
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
    }

    fun clearOfflineContent() {
        offlineVideoDao.deleteAll()
        apiTextTracksDao.deleteAll()
    }

    private val itemRelationshipDao: ItemRelationshipDao get() = VHXApplication.database.items()

    /**
     * Saves every category through the collection DAO on the io scheduler, then emits the same
     * page object it was given.
     */
    fun storeCategories(listPage: CategoriesPage): Single<CategoriesPage> = collectionDao
            .save(*listPage.categories.toTypedArray())
            .toSingleDefault(listPage)
            .subscribeOn(Schedulers.io())

    /**
     * Each call builds a new SiteStorage, so caches in the storage objects it hands out are not
     * shared between calls.
     */
    fun withSite(siteId: Long) = SiteStorage(siteId)

    /**
     * The Video overload of video() seeds the new VideoStorage's cache. liveEvent() and
     * playStates() return the shared singletons.
     */
    class SiteStorage(val siteId: Long) {
        fun collection(collectionId: Long) = CollectionStorage(collectionId)
        fun collection(collection: Collection) = CollectionStorage(collection.id)
        fun video(videoId: Long) = VideoStorage(videoId)
        fun video(video: Video) = VideoStorage(video)
        fun liveEvent() = LiveEventStorage
        fun playStates() = PlayStateStorage
    }

    // Values in key order.
    private fun <T> SparseArray<T>.toList(): List<T> =
            (0 until size()).map { valueAt(it) }

    object PlayStateStorage {
        fun playStateObservableForVideo(videoId: Long): Observable<PlayState> = playStateDao.playStateObservable(videoId)

        fun getPlayStateForVideo(videoId: Long): Single<PlayState> = playStateDao.playStateSingle(videoId)

        fun save(vararg playStates: PlayState): Completable = playStateDao.save(*playStates)

        /**
         * Any error while reading the stored play state, not only a missing row, is replaced by a
         * fresh PlayState(videoId). The result of playStateUpdate on that state is then saved, on
         * the io scheduler.
         */
        fun updatePlayState(videoId: Long, timecodeInSecs: Long, durationInSecs: Long): Completable = getPlayStateForVideo(videoId)
                .onErrorReturn { PlayState(videoId) }
                .flatMapCompletable {
                    it.playStateUpdate(timecodeInSecs, durationInSecs).save()
                }.subscribeOn(Schedulers.io())
    }

    object LiveEventStorage {
        fun get(liveEventId: Long): Single<LiveEvent> = liveEventDao.get(liveEventId).subscribeOn(Schedulers.io())
        /**
         * Blocks on the save inside the io-scheduled callable, then emits the same value.
         */
        fun saveAsync(value: LiveEvent): Single<LiveEvent> = Single
                .fromCallable { save(value).blockingAwait(); value }
                .subscribeOn(Schedulers.io())

        fun save(vararg value: LiveEvent): Completable = liveEventDao.save(*value)
    }

    /**
     * The cache is filled only by save(); a collection read from the database is not kept. So each
     * get(), items() or saveItems() without a prior save() queries again.
     */
    class CollectionStorage(val collectionId: Long) {
        private var cachedCollection: Collection? = null

        /**
         * Builds a new Single on every access. Only the database branch is moved to io; a cached
         * collection is emitted on the subscriber's thread.
         */
        private val asyncCollection: Single<Collection>
            get() = cachedCollection?.let {
                Single.just(it)
            } ?: collectionDao.get(collectionId).subscribeOn(Schedulers.io())

        fun get(): Single<Collection> = asyncCollection
        fun getAnalyticsTitle(): String? = collectionDao.getAnalyticsTitle(collectionId)

        /**
         * Sets the cache before the write is queued, so a following get() returns this collection
         * even if the write has not run yet.
         */
        fun save(collection: Collection): Single<Collection> {
            cachedCollection = collection
            return Single.fromCallable { Companion.save(collection) }.subscribeOn(Schedulers.io())
        }

        // Parent type 1 is a collection.
        fun items(): Single<List<Item>> =
                asyncCollection.flatMap {
                    ItemRelationshipStorage.items(it.id, 1)
                }

        /**
         * The relationship query runs inside map. With a cached collection no io hop happens, so
         * it runs on whatever thread subscribes.
         */
        fun videos(): Single<List<Video>> =
                asyncCollection.map { collection ->
                    itemRelationshipDao.videoItems(collection.id, 1).map {
                        it.video
                    }
                }

        /**
         * Passes the resolved Collection as parent, which makes the relationships parent type 1.
         * Page 1 starts at index 0. The two overloads below do the same for other page types.
         */
        fun <T : Item> saveItems(listPage: ItemListPage<T>, page: Int = 1): Single<ItemListPage<T>> =
                asyncCollection.flatMap {
                    ItemRelationshipStorage.save(it, listPage.items, page).andThen(Single.just(listPage))
                }

        fun saveItems(listPage: ItemsPage<Item>, page: Int = 1): Single<ItemsPage<Item>> =
                asyncCollection.flatMap {
                    ItemRelationshipStorage.save(it, listPage.items, page).andThen(Single.just(listPage))
                }

        fun saveItems(listPage: CollectionItemsPage, page: Int = 1): Single<CollectionItemsPage> =
                asyncCollection.flatMap {
                    ItemRelationshipStorage.save(it, listPage.items, page).andThen(Single.just(listPage))
                }

        /**
         * Uses collectionId directly, so it works without the collection row being loaded or
         * cached.
         */
        fun clearItems(): Completable =
                ItemRelationshipStorage.clearItems(collectionId, 1).subscribeOn(Schedulers.io())

        /**
         * The DAO result is a count; any positive value means the item is linked to this
         * collection.
         */
        fun collectionContains(item: Item): Single<Boolean> =
                itemRelationshipDao.contains(
                        parentId = collectionId,
                        parentType = 1,
                        childId = item.id,
                        childType = ChildTypes.fromItem(item)
                ).map {
                    it > 0
                }.subscribeOn(Schedulers.io())


        /**
         * Removes only the relationship row; the item's own row stays. Remaining indices are not
         * renumbered. items() copes with the gap because it orders by index value, not position.
         */
        fun deleteItem(item: Item): Completable = Completable.fromAction {
            itemRelationshipDao.delete(
                    collectionId,
                    1,
                    item.id,
                    ChildTypes.fromItem(item)
            )
        }.subscribeOn(Schedulers.io())

        /**
         * The count and the insert share one transaction, so the new index equals the number of
         * children at that moment. With 3 children the item gets index 3 and is listed last.
         */
        fun addItem(item: Item): Completable = Completable.fromAction {
            VHXApplication.database.runInTransaction {
                val index = itemRelationshipDao.count(
                        parentId = collectionId,
                        parentType = 1
                )
                val itemRelationship = ItemRelationship(
                        parentId = collectionId,
                        childId = item.id,
                        parentType = 1,
                        childType = ChildTypes.fromItem(item),
                        index = index
                )
                itemRelationshipDao.save(itemRelationship)
            }
        }.subscribeOn(Schedulers.io())


        companion object {
            // If the database is open, writes at once in a transaction. Otherwise it reposts
            // itself to uiHandler every 100 ms until the database opens. The collection is
            // returned right away in both cases, so the caller cannot tell whether the write has
            // happened.
            internal fun save(collection: Collection): Collection {
                if (VHXApplication.database.isOpen) {
                    VHXApplication.database.runInTransaction {
                        collectionDao.save(collection)
                    }
                } else {
                    // Retry once the database is open.
                    VHXApplication.uiHandler.postDelayed({
                        save(collection)
                    }, 100)
                }
                return collection
            }

            // Unlike the single-collection save, this does not check isOpen or use a transaction;
            // it returns the DAO's Completable as is.
            internal fun save(collections: List<Collection>): Completable =
                    collectionDao.save(*collections.toTypedArray())
        }

    }

    /**
     * Built directly by callers, since SiteStorage does not hand it out. Its cache is filled by
     * the first successful database read.
     */
    class ProductStorage(val productId: Long) {

        private var cachedProduct: OTTProduct? = null

        /**
         * No scheduler is set here: get() adds io, but saveItems subscribes on the caller's
         * scheduler.
         */
        private val asyncProduct: Single<OTTProduct>
            get() = cachedProduct?.let {
                Single.just(it)
            } ?: productsDao.get(productId)
                    .doOnSuccess {
                        cachedProduct = it
                    }

        fun save(product: OTTProduct): Completable = Companion.save(product)

        fun get(): Single<OTTProduct> = asyncProduct.subscribeOn(Schedulers.io())

        /**
         * Re-saves the loaded product, blocking, before writing the children. The product is the
         * parent, so the relationships get parent type 0.
         */
        fun saveItems(items: List<Item>, page: Int = 1): Completable =
                asyncProduct.flatMapCompletable {
                    save(it).blockingAwait()
                    ItemRelationshipStorage.save(it, items, page)
                }

        // Parent type 0 is a product.
        fun items(): Single<List<Item>> = ItemRelationshipStorage.items(productId, 0)

        /**
         * Removes only this product's relationship rows, not the child items.
         */
        fun clearItems(): Completable =
                ItemRelationshipStorage.clearItems(productId, 0)
                        .subscribeOn(Schedulers.io())


        companion object {
            // The purchase is written only after the product write completes, and only for a
            // PurchasedProduct with non-null purchaseInfo. Any other product finishes with an
            // empty Completable.
            fun save(product: OTTProduct): Completable {
                val saveProduct = productsDao.save(product)
                val savePurchase = (product as? PurchasedProduct)?.purchaseInfo?.let {
                    PurchaseStorage.save(it)
                } ?: Completable.complete()
                return saveProduct.andThen(savePurchase)
            }

            // Collects purchaseInfo from every PurchasedProduct in the list. With none,
            // PurchaseStorage receives an empty list.
            fun save(products: List<OTTProduct>): Completable {
                val saveProducts = productsDao.save(*products.toTypedArray())
                val savePurchases = products.filterIsInstance<PurchasedProduct>().map {
                    it.purchaseInfo
                }.let {
                    PurchaseStorage.save(it)
                }
                return saveProducts.andThen(savePurchases)
            }
        }
    }

    /**
     * Thin pass-throughs to the purchase DAO; none of them picks a scheduler.
     */
    object PurchaseStorage {
        fun save(purchase: PurchaseInfo): Completable =
                purchasesDao.save(purchase)

        fun save(purchases: List<PurchaseInfo>): Completable =
                purchasesDao.save(*purchases.toTypedArray())

        fun get(productId: Long): Single<PurchaseInfo> =
                purchasesDao.get(productId)

        fun list(productIds: List<Long>): Single<List<PurchaseInfo>> =
                purchasesDao.list(productIds)

        /**
         * The current time is taken when listExpired is called, not when the Single is subscribed.
         * A Single kept for later compares against that earlier moment.
         */
        fun listExpired(): Single<List<PurchaseInfo>> =
                purchasesDao.listExpired(Date())

        fun delete(productId: Long): Completable =
                purchasesDao.delete(productId)

        fun deleteAll(): Completable =
                purchasesDao.deleteAll()
    }

    /**
     * videoId is mutable, but the cache is keyed to nothing, so changing it leaves a previously
     * cached video in place.
     */
    class VideoStorage(var videoId: Long) {
        /**
         * Property initializers run before a secondary constructor body, so this assignment is not
         * overwritten by the null initializer below.
         */
        constructor(video: Video) : this(video.id) {
            cachedVideo = video
        }

        private var cachedVideo: Video? = null

        /**
         * Returns the cached video or queries the database. Either way the emitted video is stored
         * in the cache and the whole chain runs on io.
         */
        private val asyncVideo: Single<Video>
            get() {
                val single = cachedVideo?.let {
                    Single.just(it)
                } ?: queryDatabase(videoId)

                return single.doOnSuccess {
                    cachedVideo = it
                }.subscribeOn(Schedulers.io())
            }

        private fun queryDatabase(videoId: Long): Single<Video> = videoDao.get(videoId)

        fun get(): Single<Video> = asyncVideo

        /**
         * Synchronous query on the calling thread.
         */
        fun getTitle(): String? = videoDao.getTitle(videoId)

        /**
         * Sets the cache first, then runs the blocking companion save on io and emits the same
         * video.
         */
        fun saveAsync(value: Video): Single<Video> {
            cachedVideo = value
            return Single
                    .fromCallable { save(value); value }
                    .subscribeOn(Schedulers.io())
        }

        fun playState(): Single<PlayState> = VimeoOTTLocalStorage.PlayStateStorage
                .getPlayStateForVideo(videoId)

        /**
         * Duration comes from the argument, else the cached video's duration in seconds, else 0.
         * With no argument and no get(), saveAsync or Video constructor used before, 0 is stored.
         */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable
                = VimeoOTTLocalStorage.PlayStateStorage.updatePlayState(
            videoId,
            timecodeInSecs,
            durationInSecs ?: cachedVideo?.duration?.seconds.orZero()
        )

        companion object {
            // Writes the video row, then blocks to load its offline copy. If one exists, its
            // metadata is overwritten from the video while download fields are kept. A null title
            // becomes empty and a null canonical collection id becomes 0. Only
            // EmptyResultSetException, meaning no offline copy, is swallowed; other errors
            // propagate.
            fun save(video: Video) {
                videoDao.save(video)
                try {
                    val offlineVideo = offlineContent.get(video.id)
                            .blockingGet()
                            .copy(
                                    description = video.description,
                                    shortDescription = video.shortDescription,
                                    pageUrl = video.pageUrl,
                                    thumbnails = video.thumbnails,
                                    title = video.title.orEmpty(),
                                    commentsEnabled = video.commentsEnabled,
                                    duration = video.duration,
                                    free = video.isFree,
                                    slug = video.slug,
                                    productIds = video.productIds,
                                    canonicalCollectionId = video.canonicalCollectionId ?: 0L,
                                    metadata = video.metadata
                            )
                    offlineContent.save(offlineVideo)
                } catch (e: EmptyResultSetException) {
                    // No offline copy of this video to update.
                }
            }
        }
    }

    object ItemRelationshipStorage {

        /**
         * Reads all four child kinds in one transaction and merges them into a SparseArray keyed
         * by each relationship's index, which yields them in ascending index order. Example: video
         * at 0, collection at 1, video at 2 gives [video, collection, video]. If two children
         * share an index, the last put wins: live event over product over collection over video.
         */
        internal fun items(parentId: Long, @ParentType parentType: Int): Single<List<Item>> {
            return Single.fromCallable {
                var items = listOf<Item>()
                VHXApplication.database.runInTransaction {
                    val collectionItems = itemRelationshipDao.collectionItems(
                            parentId = parentId,
                            parentType = parentType
                    )
                    val collectionsCount = collectionItems.size
                    val videoItems = itemRelationshipDao.videoItems(
                            parentId = parentId,
                            parentType = parentType
                    )
                    val videosCount = videoItems.size

                    val liveEventItems = itemRelationshipDao.liveEventItems(
                            parentId = parentId,
                            parentType = parentType
                    )
                    val liveEventsCount = liveEventItems.size

                    val productItems = itemRelationshipDao.productItems(
                            parentId = parentId,
                            parentType = parentType
                    )
                    val productsCount = productItems.size

                    // This is the length of the longest child list, used as the loop bound, not an
                    // index value. Each pass places the i-th entry of every list that is long
                    // enough.
                    var maxIndex = maxOf(collectionsCount, videosCount, liveEventsCount, productsCount)
                    // The capacity counts only collections and videos; SparseArray grows when
                    // products or live events are added.
                    val sparseArray = SparseArray<Item>(collectionItems.size + videoItems.size)
                    for (i in 0..maxIndex - 1) {
                        if (i < videosCount) {
                            val indexedVideo = videoItems[i]
                            sparseArray.put(indexedVideo.index, indexedVideo.video)
                        }
                        if (i < collectionsCount) {
                            val indexedCollection = collectionItems[i]
                            sparseArray.put(indexedCollection.index, indexedCollection.collection)
                        }
                        if (i < productsCount) {
                            val indexedProduct = productItems[i]
                            sparseArray.put(indexedProduct.index, indexedProduct.product)
                        }
                        if (i < liveEventsCount) {
                            val indexedLiveEvent = liveEventItems[i]
                            sparseArray.put(indexedLiveEvent.index, indexedLiveEvent.liveEvent)
                        }
                    }
                    // items is assigned inside the transaction lambda and returned after it.
                    items = sparseArray.toList()
                }
                items
            }.subscribeOn(Schedulers.io())
        }

        // Child types: 0 video, 1 collection, 2 product, 3 live event.
        fun <T : Item> save(parent: Item, items: List<T>, page: Int = 1): Completable {
            val videos = ArrayList<Video>(items.size)
            val collections = ArrayList<Collection>(items.size)
            val products = ArrayList<OTTProduct>(items.size)
            val liveEvents = ArrayList<LiveEvent>(items.size)
            // Items of an unknown type add a null here and are dropped before saving. Their
            // position still counts toward later indices, which leaves a gap.
            val relationships = ArrayList<ItemRelationship?>(items.size)
            items.forEachIndexed { i, item ->
                val childType = when (item) {
                    is Collection -> {
                        collections.add(item)
                        1
                    }
                    is OTTProduct -> {
                        products.add(item)
                        2
                    }
                    is Video -> {
                        videos.add(item)
                        0
                    }
                    is LiveEvent -> {
                        liveEvents.add(item)
                        3
                    }
                    else -> {
                        null
                    }
                }

                val relationship = childType?.let {
                    ItemRelationship(
                        parentId = parent.id,
                        childId = item.id,
                        parentType = if (parent is OTTProduct) {
                            0
                        } else {
                            1
                        },
                        childType = childType,
                        index = i + ((page - 1) * VimeoOTTLocalStorage.pageSize)
                    )
                }

                relationships.add(relationship)
            }
            val saveCollections = CollectionStorage.save(collections)
            val saveProducts = ProductStorage.save(products)
            // Each video goes through VideoStorage.save, so any offline copy is refreshed too.
            // This runs only when the chain reaches this step.
            val saveVideos = Completable.fromAction {
                videos.forEach { video ->
                    VideoStorage.save(video)
                }
            }
            val saveLiveEvents = LiveEventStorage.save(*liveEvents.toTypedArray())
            val saveRelationships = Completable.fromAction {
                itemRelationshipDao.save(*relationships.filterNotNull().toTypedArray())
            }
            return saveCollections
                    .andThen(saveProducts)
                    .andThen(saveVideos)
                    .andThen(saveLiveEvents)
                    .andThen(saveRelationships)
        }

        /**
         * Deletes every relationship row for this parent and type; the child rows themselves stay.
         */
        internal fun clearItems(parentId: Long, parentType: Int): Completable = Completable
            .fromCallable {
                itemRelationshipDao.deleteAll(
                    parentId = parentId,
                    parentType = parentType
                )
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Pass-throughs to the offline video and text track DAOs. Calls that return a plain value or
     * Unit run on the caller's thread. The Rx, LiveData, Flow and suspend calls follow the DAO's
     * own threading.
     */
    object OfflineStorage {
        fun getAll(): Single<List<OfflineVideo>> = offlineVideoDao.all()

        fun allAsLiveData(): LiveData<List<OfflineVideo>> = offlineVideoDao.allAsLiveData()

        fun allAsFlow(): Flow<List<OfflineVideo>> = offlineVideoDao.allAsFlow()

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> = offlineVideoDao.getAsFlowable(videoId)

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> = offlineVideoDao.firstWaitingConnectionDownload()

        fun firstQueuedDownload(): Single<OfflineVideo> = offlineVideoDao.firstQueuedDownload()

        /**
         * Synchronous; it blocks the calling thread for the query.
         */
        fun countRunningDownloads(): Int = offlineVideoDao.countRunningDownloads()

        fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long) = offlineVideoDao.updateDownload(id, status, currentBytes, totalBytes)

        fun updateDownloadStatus(id: Long, status: Int) = offlineVideoDao.updateStatus(id, status)

        fun get(offlineVideoId: Long): Single<OfflineVideo> = offlineVideoDao.get(offlineVideoId)

        fun has(offlineVideoId: Long): Single<Boolean> = offlineVideoDao.has(offlineVideoId)

        fun hasCompleted(offlineVideoId: Long): Single<Boolean> = offlineVideoDao.hasCompleted(offlineVideoId)

        fun getApiTextTracks(offlineVideoId: Long): Single<List<ApiTextTrack>> = apiTextTracksDao.getByOfflineVideoId(
            offlineVideoId
        )

        fun getQueuedTextTracks(): Single<List<ApiTextTrack>> = apiTextTracksDao.getQueuedTextTracks()

        fun deleteAll() = offlineVideoDao.deleteAll()

        fun save(offlineVideo: OfflineVideo) = offlineVideoDao.save(offlineVideo)

        fun update(offlineVideo: OfflineVideo) = offlineVideoDao.update(offlineVideo)

        fun save(apiTextTrack: ApiTextTrack) = apiTextTracksDao.save(apiTextTrack)

        fun delete(offlineVideo: OfflineVideo) = offlineVideoDao.delete(offlineVideo)

        /**
         * The suspend variant deletes by id, while the non-suspend delete above takes the whole
         * entity.
         */
        suspend fun delete(offlineVideoId: Long) {
            offlineVideoDao.delete(offlineVideoId)
        }

        suspend fun completedDownloads(): List<OfflineVideo> = offlineVideoDao.completedDownloads()

        fun notCompletedDownloads(): Single<List<OfflineVideo>> = offlineVideoDao.notCompletedDownloads()

        /**
         * Stores the license URL, the expiration and the license id bytes for one offline video in
         * a single DAO update.
         */
        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?) =
                offlineVideoDao.updateLicense(offlineVideoId, licenseUrl, expirationDate, offlineLicenseId)

        fun updateDownloadPath(offlineVideoId: Long, path: String) = offlineVideoDao.updatePath(offlineVideoId, path)

        /**
         * Suspend query for the order value the DAO assigns to the next download.
         */
        suspend fun getNextDownloadOrder(): Int = offlineVideoDao.getNextDownloadOrder()

        fun countOfflineVideos(): Single<Int> = offlineVideoDao.count()
    }
}
