/*
 * Writes a series, its season and two videos straight through the database's DAOs. It then checks
 * that item relationships read back split by kind and sorted by index, and that a video's nested
 * thumbnails and a collection's analytics title survive a round trip.
 */
package tv.vhx.api.client.local

import com.valrebex.player.ott.models.Thumbnail
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.video.Video

@RunWith(RobolectricTestRunner::class)
class VimeoOttDatabaseTest {

    @Test
    fun aCollectionIsSavedWithItsItemsAndReadBackInOrder() {
        val db = VHXApplication.database
        val series = Collection().apply { id = 10; title = "Series"; analyticsTitle = "The series" }
        db.collections().save(series, Collection().apply { id = 11; title = "Season 1" }).blockingAwait()
        db.videos().save(Video().apply { id = 20; title = "Pilot"; thumbnails = ThumbnailsImp(video16x9 = Thumbnail(medium = "m.jpg")) })
        db.videos().save(Video().apply { id = 21; title = "Finale" })
        // The relationships are inserted out of index order. The last argument is the index the
        // reads sort by, so video 20 (index 0) comes back before video 21 (index 50). The fourth
        // argument is 0 on the rows returned by `videoItems` and 1 on the row returned by
        // `collectionItems`.
        db.items().save(ItemRelationship(10, 21, 1, 0, 50), ItemRelationship(10, 11, 1, 1, 1), ItemRelationship(10, 20, 1, 0, 0))

        assertEquals(listOf(20L to 0, 21L to 50), db.items().videoItems(10, 1).map { it.video.id to it.index })
        assertEquals(listOf("Season 1" to 1), db.items().collectionItems(10, 1).map { it.collection.title to it.index })
        // Only the medium 16:9 thumbnail was set, so this proves that a nested value is stored and
        // rebuilt, not just the top-level fields.
        assertEquals("m.jpg", db.videos().get(20).blockingGet().thumbnails?.video16x9?.medium)
        assertEquals("The series", db.collections().getAnalyticsTitle(10))
    }
}
