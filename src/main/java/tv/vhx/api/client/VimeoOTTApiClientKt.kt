package tv.vhx.api.client

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage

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

fun collectionItemsFallback(remote: Single<CollectionItemsPage>, error: Throwable): Single<CollectionItemsPage> = remote

fun resumeCollectionItems(userId: String, client: VimeoOTTRemoteApiClient.CollectionRemoteApiClient): Single<ItemListPage<Video>> =
    client.resume(userId)

fun productsWithIds(productIds: List<Long>, page: ProductsPage): ProductsPage =
    ProductsPage(page.items.filter { it.id in productIds }, page.pagination)

fun productsSorted(productIds: List<Long>, page: ProductsPage): ProductsPage =
    ProductsPage(page.items.sortedBy { productIds.indexOf(it.id) }, page.pagination)

fun productItemsFrom(items: List<Item>): List<Item> = items.ifEmpty { throw NoSuchElementException("No cached items") }

fun productItemsPage(items: List<Item>): CollectionItemsPage = CollectionItemsPage(items, Pagination(1, items.size, null, null, null))

fun productItemsFallback(remote: Single<CollectionItemsPage>, error: Throwable): Single<CollectionItemsPage> = remote

fun videoFromRemote(video: Video): Single<Video> = Single.just(video)

fun saveVideoFromRemote(storage: VimeoOTTLocalStorage.VideoStorage, video: Video): Single<Video> = storage.saveAsync(video)

fun saveLiveEventFromRemote(storage: VimeoOTTLocalStorage.LiveEventStorage, liveEvent: LiveEvent): Single<LiveEvent> =
    storage.saveAsync(liveEvent)

/** The user's products, with the expiry date forced for tests of expired purchases. */
fun purchasesProducts(page: ProductsPage): ProductsPage = page.apply {
    VimeoOTTApiClient.PurchasesApiClient.forceExpiresAt?.let { date ->
        items.filterIsInstance<PurchasedProduct>().forEach { it.purchaseInfo.expiresAt = date }
    }
}

/** Stores the purchases of the page, for the offline checks. */
fun purchasesProductsFlatten(page: ProductsPage): Single<ProductsPage> =
    VimeoOTTLocalStorage.PurchaseStorage.save(page.items.filterIsInstance<PurchasedProduct>().map { it.purchaseInfo }).toSingleDefault(page)

fun repliesPageFrom(page: ItemListPage<Comment>): ItemListPage<Comment> = page
