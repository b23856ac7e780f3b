/*
 * Room result row holding a LiveEvent's embedded columns plus an index.
 */
package tv.vhx.api.client.local.item

import androidx.room.Embedded
import tv.vhx.api.models.live.LiveEvent

class IndexedLiveEvent(@Embedded var liveEvent: LiveEvent, var index: Int)
