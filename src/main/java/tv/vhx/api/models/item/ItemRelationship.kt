package tv.vhx.api.models.item

import androidx.room.Entity

/** Place of an item (child) at [index] in a collection or product (parent). */
@Entity(tableName = "item_relationships", primaryKeys = ["parentId", "parentType", "childId", "childType"])
data class ItemRelationship(
    val parentId: Long,
    val childId: Long,
    @ParentType val parentType: Int,
    val childType: Int,
    val index: Int
)
