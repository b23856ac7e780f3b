/*
 * Room result row holding an OTTProduct's embedded columns plus an index.
 */
package tv.vhx.api.client.local.item

import androidx.room.Embedded
import tv.vhx.api.models.product.OTTProduct

class IndexedProduct(@Embedded var product: OTTProduct, var index: Int)
