/*
 * Saves an item context into a Bundle as the item's id, its runtime class name and its parcelable
 * parent, each under a key prefixed by the caller's key. It rebuilds the context by fetching the
 * item again through the site API client. Only the id and the type are stored in the Bundle, so
 * put and get must use the same key.
 */
package tv.vhx.ui

import android.os.Bundle
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import kotlin.reflect.KClass

object FragmentBundleHelper {

    private const val ITEM_ID_ARGUMENT_KEY = "FragmentBundleHelper.ItemId"
    private const val ITEM_TYPE_ARGUMENT_KEY = "FragmentBundleHelper.ItemType"
    private const val CONTEXT_PARENT_ARGUMENT_KEY = "FragmentBundleHelper.ContextParent"

    class ItemNotSupportedException(typeName: String?) : Exception("Item with type $typeName is not supported")

    /**
     * Example: key "detail" writes detail.FragmentBundleHelper.ItemId,
     * detail.FragmentBundleHelper.ItemType and detail.FragmentBundleHelper.ContextParent; the
     * parent may be null.
     */
    fun Bundle.putItemContext(key: String, itemContext: ItemContext<*>) {
        putLong("$key.$ITEM_ID_ARGUMENT_KEY", itemContext.item.id)
        putString("$key.$ITEM_TYPE_ARGUMENT_KEY", itemContext.item::class.java.name)
        putParcelable("$key.$CONTEXT_PARENT_ARGUMENT_KEY", itemContext.parent)
    }

    fun Bundle.getItemContext(
        key: String,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        fetchPriorityStrategy: VimeoOTTApiClient.FetchPriorityStrategy = VimeoOTTApiClient.FetchPriorityStrategy.COMBINED
    ): Single<ItemContext<*>> {
        val itemId = getLong("$key.$ITEM_ID_ARGUMENT_KEY")
        val classString = getString("$key.$ITEM_TYPE_ARGUMENT_KEY")
        // Dispatch uses the exact class name that putItemContext saved, so any subclass not listed
        // here ends in ItemNotSupportedException, and a missing type gives a message naming null.
        return when (classString) {
            // For live events and videos only the first emission is kept, and an empty stream
            // becomes an error.
            LiveEvent::class.java.name -> siteApiClient.liveEvent(itemId).get(fetchPriorityStrategy).firstOrError()
            OttVideo::class.java.name, Video::class.java.name, LiveEventVideo::class.java.name ->
                siteApiClient.video(itemId).get(fetchPriorityStrategy).firstOrError()
            Collection::class.java.name -> siteApiClient.collection(itemId).get(fetchPriorityStrategy)
            OTTProduct::class.java.name, PurchasedProduct::class.java.name ->
                siteApiClient.product(itemId).get(fetchPriorityStrategy)
            // Extras are fetched without fetchPriorityStrategy.
            ExtraFile::class.java.name -> siteApiClient.extra(itemId).get()
            else -> Single.error(ItemNotSupportedException(classString))
        }.map {
            ItemContext(it, getParcelable<ContextParent>("$key.$CONTEXT_PARENT_ARGUMENT_KEY"))
        }
    }

    fun <T : Item> Bundle.getTypedItemContext(
        key: String,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        fetchPriorityStrategy: VimeoOTTApiClient.FetchPriorityStrategy
    ): Single<ItemContext<T>> {
        return getItemContext(key, siteApiClient, fetchPriorityStrategy).map {
            ItemContext((it.item as? T) ?: throw TypeCastException(), it.parent)
        }
    }

    fun Bundle.isItemType(key: String, vararg types: KClass<*>): Boolean {
        // Gives false when no type is stored. A subclass does not match its superclass, because
        // names are compared exactly.
        val classString = getString("$key.$ITEM_TYPE_ARGUMENT_KEY")
        return classString?.let { typeName -> types.map { type -> type.java.name } }
            ?.contains(classString) ?: false
    }
}
