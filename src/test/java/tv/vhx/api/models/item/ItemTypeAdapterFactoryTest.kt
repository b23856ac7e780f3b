/*
 * Decodes API JSON with `apiGson()` and checks that items are turned into concrete model classes
 * by their `entity_type`, or by the presence of `purchase_info` when products carry no type. One
 * test decodes a mixed catalog page, checks fields of each kind and encodes the result again to
 * see the same classes come back. The other decodes a products page with no entity types.
 */
package tv.vhx.api.models.item

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage

@RunWith(RobolectricTestRunner::class)
class ItemTypeAdapterFactoryTest {

    /**
     * One item per kind, in a fixed order that the destructuring below relies on. The two products
     * differ only in whether they carry `purchase_info`.
     */
    private val page = """
        {"pagination": {"current": 1, "count": 5, "next": 2},
         "items": [
          {"entity_type": "video", "id": 11, "title": "Pilot", "duration": {"seconds": 1500},
           "thumbnails": {"16_9": {"medium": "https://img.example/pilot.jpg"}}, "created_at": "2024-03-01T10:00:00Z"},
          {"entity_type": "collection", "id": 22, "title": "The Show", "type": "series", "items_count": 3},
          {"entity_type": "live_event", "id": 33, "title": "Concert",
           "latest_video": {"id": 34, "live_status": "started", "scheduled_at": "2024-03-02T20:00:00Z"}},
          {"entity_type": "product", "id": 44, "title": "Film", "purchase_info": {"entity_id": 44, "access": "active"}},
          {"entity_type": "product", "id": 55, "title": "Plan"}
         ]}
    """

    @Test
    fun decodesEachItemKindOfACatalogPage() {
        val gson = apiGson()
        val decoded = gson.fromJson(page, CollectionItemsPage::class.java)

        // `hasNextPage` is true because the pagination object has a `next` value.
        assertEquals(listOf(1, 5, true), with(decoded.pagination) { listOf(current, count, hasNextPage) })
        // Destructuring takes the first five items in order; the casts that follow fail the test
        // if any item was decoded as another class.
        val (video, series, live, purchased, product) = decoded.items
        video as Video
        assertEquals(listOf(11L, "Pilot", 1500L, "https://img.example/pilot.jpg"),
            listOf(video.id, video.title, video.duration.seconds, video.thumbnails?.video16x9?.medium))
        // `created_at` carries a `Z` suffix, so it must be read as UTC. The asserted value is that
        // instant in epoch milliseconds.
        assertEquals(1709287200000L, video.createdAt?.time)
        series as Collection
        assertTrue(series.isSeries() && series.itemsCount == 3 && series.type == CollectionType.SERIES)
        live as LiveEvent
        assertEquals(listOf(33L, "Concert", 34L), listOf(live.id, live.title, live.latestVideo?.id))
        // The product with `purchase_info` becomes a `PurchasedProduct`, and its access `active`
        // makes `isActive()` true.
        assertTrue(purchased is PurchasedProduct && purchased.isActive() && purchased.id == 44L)
        assertFalse(product is PurchasedProduct)
        assertEquals("Plan", (product as OTTProduct).title)

        // The encoded form must keep enough for the factory to choose the same class again.
        // Classes and ids are compared, not whole objects.
        val reread = gson.fromJson(gson.toJson(decoded), CollectionItemsPage::class.java)
        assertEquals(decoded.items.map { it.javaClass to it.id }, reread.items.map { it.javaClass to it.id })
    }

    @Test
    fun productsWithoutEntityTypeBecomePurchasedWhenTheyCarryPurchaseInfo() {
        // Neither product has `entity_type`, so only `purchase_info` decides the class. An access
        // of `expired` still gives `PurchasedProduct`, and no `next` in the pagination makes
        // `hasNextPage` false.
        val products = apiGson().fromJson(
            """{"pagination": {"current": 1, "count": 2}, "products": [{"id": 1, "purchase_info": {"access": "expired"}}, {"id": 2}]}""",
            ProductsPage::class.java
        )
        assertEquals(listOf(PurchasedProduct::class.java, OTTProduct::class.java), products.items.map { it.javaClass })
        assertFalse(products.pagination.hasNextPage)
    }
}
