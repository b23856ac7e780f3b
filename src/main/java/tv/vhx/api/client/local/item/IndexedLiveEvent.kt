package tv.vhx.api.client.local.item

import tv.vhx.api.models.live.LiveEvent

class IndexedLiveEvent(var liveEvent: LiveEvent, var index: Int)
