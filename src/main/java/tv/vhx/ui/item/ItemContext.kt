package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder
import tv.vhx.controllers.access.AccessController
import tv.vhx.util.Branded

data class ItemContext<out T : Item>(
  val item: T,
  val parent: ContextParent? = null
)

// if this item was clicked on a product screen, get the product
// otherwise, try to resolve the product context through ascending parents
val ItemContext<*>.closestProductParent: ContextParent.Product?
  get() = parent as? ContextParent.Product ?: parent?.getClosestProductParent()

// non-collection items are resolved to this active collection parent
val ItemContext<*>.closestCollectionParent: ContextParent.Collection?
  get() = parent as? ContextParent.Collection ?: parent?.getClosestCollectionParent()

/**
 * Recursively iterate ancestor [ContextParent]s to find
 * the first parent of type [ContextParent.Collection]
 */
private fun ContextParent.getClosestCollectionParent(): ContextParent.Collection? {
  return (parent as? ContextParent.Collection) ?: parent?.getClosestCollectionParent()
}

// resolve product ids associated with this item context
val ItemContext<*>.purchaseOptions: List<Long>
  get() = when {
    item is LiveEvent -> item.productIds ?: listOf()
    item is OttVideo -> item.productIds ?: listOf()
    item is OTTProduct -> listOf(item.id)
    parent is ContextParent.Product -> listOf(parent.id)
    else -> listOf(Branded.productId)
  }

/**
 * If an item has an associated product context, for example
 * if it was clicked on a specific product page,
 * place this product's id at the top of the purchase options list
 *
 * e.g.: purchaseOptions e.g.      [1, 2, 3], closestProductParent.id 3, -> sortedPurchaseOptions [3, 1, 2]
 * If there is no product parent -> purchaseOptions
 */
val ItemContext<*>.sortedPurchaseOptions: List<Long>
  get() = closestProductParent?.let { product ->
    val id = product.id
    purchaseOptions.toMutableList().apply {
      remove(id)
      add(0, id)
    }.toList()
  } ?: purchaseOptions

/**
 * Determine whether an unlocked product is listed within Product Options
 */
val ItemContext<*>.isAvailableInUnlockedProduct: Boolean
  get() = purchaseOptions.any { productId ->
    AccessController.isProductUnlocked(productId)
  }

fun ItemContext<*>.isOnlyOnPreOrder(siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Boolean> {
  val options = purchaseOptions
  val unlocked = options.filter { productId ->
    AccessController.isProductUnlocked(productId)
  }.takeIf { it.isNotEmpty() } ?: options

  return siteApiClient.products(unlocked).map {
    it.items.all { product ->
      product.isPreorder
    } && it.items.isNotEmpty()
  }
}

val <T : Item> ItemContext<T>.isFree: Boolean
  get() = (item as? OttVideo)?.isFree == true || (item as? LiveEvent)?.isFree == true

val <T : Item> ItemContext<T>.belongsToFreeProduct: Boolean
  get() = purchaseOptions.contains(Branded.freeSubscriptionId)
