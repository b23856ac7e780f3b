package tv.vhx.api.models.item

/** Place of an item (child) at [index] in a collection or product (parent). */
data class ItemRelationship(
    val parentId: Long,
    val childId: Long,
    @ParentType val parentType: Int,
    val childType: Int,
    val index: Int
)
