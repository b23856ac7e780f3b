/*
 * Each public builder narrows the accepted item type and then calls share. share builds a
 * plain-text send intent and starts it through a chooser from the given activity, and returns
 * nothing.
 */
package tv.vhx.util.share

import android.app.Activity
import android.content.Intent
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/** Opens the system share sheet with an item's title and page URL. */
object ShareIntentBuilder {

    fun buildForVideo(activity: Activity, video: Video) = share(activity, video)

    fun buildForCollection(activity: Activity, collection: Collection) = share(activity, collection)

    fun buildForProduct(activity: Activity, product: OTTProduct) = share(activity, product)

    fun buildForLiveEvent(activity: Activity, liveEvent: LiveEvent) = share(activity, liveEvent)

    private fun share(activity: Activity, item: Item) {
        // The title goes in as the subject and the page URL as the body; the receiving app decides
        // which of them it uses.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, item.pageUrl)
        // The chooser always shows the picker, under a translated title, instead of opening a
        // default app directly.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.general_actions_share_button)))
    }
}
