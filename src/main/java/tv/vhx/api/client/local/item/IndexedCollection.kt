package tv.vhx.api.client.local.item

import androidx.room.Embedded
import tv.vhx.api.models.collection.Collection

/** A collection with its place among a parent's items. */
class IndexedCollection(@Embedded var collection: Collection, var index: Int)
