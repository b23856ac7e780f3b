package tv.vhx.api.client.local.item

import tv.vhx.api.models.product.OTTProduct

class IndexedProduct(var product: OTTProduct, var index: Int)
