package tv.vhx.api.models.item

import androidx.annotation.IntDef

/** Kind of parent of an item relationship: 0 product, 1 collection. */
@IntDef(0, 1)
@Retention(AnnotationRetention.SOURCE)
annotation class ParentType
