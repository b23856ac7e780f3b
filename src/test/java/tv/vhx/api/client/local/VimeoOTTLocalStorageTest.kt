/*
 * Checks that the site-scoped local storage keeps a collection together with the items saved for
 * it across pages, and that a collection saved from a worker thread can be read back later. Each
 * test writes through `VimeoOTTLocalStorage.withSite(1)` and then lets the Robolectric main looper
 * run for 100 ms, so that work queued on it can finish. It then reads through a fresh storage
 * handle obtained by id, so the check goes through storage and not through objects held in memory.
 */
package tv.vhx.api.client.local

import android.os.Looper
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage

@RunWith(RobolectricTestRunner::class)
class VimeoOTTLocalStorageTest {

    @Test
    fun aCollectionIsSavedWithItsItemsAndReadBackInOrder() {
        val series = Collection().apply { id = 10; title = "Series" }
        val storage = VimeoOTTLocalStorage.withSite(1).collection(series)
        storage.save(series).blockingGet()
        // The first page mixes kinds, a video followed by a collection, so the read must keep both
        // the kind and the position of each item.
        val firstPage = listOf(Video().apply { id = 20; title = "Pilot" }, Collection().apply { id = 11; title = "Season 1" })
        storage.saveItems(CollectionItemsPage(firstPage, Pagination.empty)).subscribeOn(Schedulers.io()).blockingGet()
        // The live event is saved as page 2, after the call above that gave no page. The expected
        // ids 20, 11, 30 show page 1's items first, in their list order, and then page 2's.
        storage.saveItems(CollectionItemsPage(listOf(LiveEvent(id = 30, title = "Live")), Pagination.empty), page = 2)
            .subscribeOn(Schedulers.io()).blockingGet()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val items = VimeoOTTLocalStorage.withSite(1).collection(10L).items().blockingGet()

        assertEquals(listOf(20L, 11L, 30L), items.map { it.id })
        assertEquals(listOf("Pilot", "Season 1", "Live"), items.map { it.title })
    }

    @Test
    fun aCollectionSavedFromAWorkerThreadBeforeTheDatabaseOpensIsStoredOnceItOpens() {
        val movie = Collection().apply { id = 12; title = "Movie" }
        // Saved on a thread without a message loop (as a remote fetch saves it), before anything opened the database.
        Single.defer { VimeoOTTLocalStorage.withSite(1).collection(movie).save(movie) }.subscribeOn(Schedulers.io()).blockingGet()
        // Id 13 was never saved, so this read is expected to fail. `onErrorReturnItem` turns that
        // failure into a value, so the storage is touched once more without ending the test.
        VimeoOTTLocalStorage.withSite(1).collection(13L).get().onErrorReturnItem(movie).blockingGet()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals("Movie", VimeoOTTLocalStorage.withSite(1).collection(12L).get().blockingGet().title)
    }
}
