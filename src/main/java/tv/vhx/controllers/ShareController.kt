/*
 * Starts a share flow for an item by passing the activity behind the context, together with the
 * item, to ShareIntentBuilder's builder for that item's type.
 */
package tv.vhx.controllers

import android.content.Context
import com.valrebex.player.ott.models.Item
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.extension.getAsActivity
import tv.vhx.util.share.ShareIntentBuilder

class ShareController(val context: Context) {

    fun share(item: Item) {
        context.getAsActivity()?.let {
            // A LiveEventVideo shares its parent live event, and item types not listed here fall
            // through without sharing.
            when (item) {
                is Video -> ShareIntentBuilder.buildForVideo(it, item)
                is Collection -> ShareIntentBuilder.buildForCollection(it, item)
                is OTTProduct -> ShareIntentBuilder.buildForProduct(it, item)
                is LiveEvent -> ShareIntentBuilder.buildForLiveEvent(it, item)
                is LiveEventVideo -> ShareIntentBuilder.buildForLiveEvent(it, item.liveEvent)
            }
        } ?: run {
            // When getAsActivity yields null, a ClassCastException is logged rather than thrown,
            // so the caller keeps running.
            AnalyticsClient.logException(ClassCastException("${context.javaClass} cannot be cast to android.app.Activity"))
        }
    }
}
