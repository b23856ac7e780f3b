/*
 * Stores and reads the ordered links from a parent to its children in item_relationships, and
 * joins each child type to its own cache table. A link's key is all four ids and types, so saving
 * the same link again with REPLACE only moves its index.
 */
package tv.vhx.api.client.local.item

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.item.ItemRelationship

/** The items of collections and products, in their order (child types: 0 video, 1 collection, 2 product, 3 live event). */
@Dao
interface ItemRelationshipDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg relationships: ItemRelationship)

    /**
     * index is quoted because it is an SQL keyword; the inner join drops links whose video is not
     * cached, so the list can be shorter than count.
     */
    @Query("SELECT videos.*, r.`index` FROM item_relationships r JOIN videos ON videos.id = r.childId WHERE r.parentId = :parentId AND r.parentType = :parentType AND r.childType = 0 ORDER BY r.`index`")
    fun videoItems(parentId: Long, parentType: Int): List<IndexedVideo>

    @Query("SELECT collections.*, r.`index` FROM item_relationships r JOIN collections ON collections.id = r.childId WHERE r.parentId = :parentId AND r.parentType = :parentType AND r.childType = 1 ORDER BY r.`index`")
    fun collectionItems(parentId: Long, parentType: Int): List<IndexedCollection>

    @Query("SELECT products.*, r.`index` FROM item_relationships r JOIN products ON products.id = r.childId WHERE r.parentId = :parentId AND r.parentType = :parentType AND r.childType = 2 ORDER BY r.`index`")
    fun productItems(parentId: Long, parentType: Int): List<IndexedProduct>

    @Query("SELECT live_events.*, r.`index` FROM item_relationships r JOIN live_events ON live_events.id = r.childId WHERE r.parentId = :parentId AND r.parentType = :parentType AND r.childType = 3 ORDER BY r.`index`")
    fun liveEventItems(parentId: Long, parentType: Int): List<IndexedLiveEvent>

    /**
     * All four key columns are matched, so the count is 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType AND childId = :childId AND childType = :childType")
    fun contains(parentId: Long, parentType: Int, childId: Long, childType: Int): Single<Int>

    /**
     * Counts links whether or not the children are cached.
     */
    @Query("SELECT COUNT(*) FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType")
    fun count(parentId: Long, parentType: Int): Int

    @Query("DELETE FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType AND childId = :childId AND childType = :childType")
    fun delete(parentId: Long, parentType: Int, childId: Long, childType: Int)

    /**
     * Removes only the links; the child rows in their own tables stay.
     */
    @Query("DELETE FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType")
    fun deleteAll(parentId: Long, parentType: Int)
}
