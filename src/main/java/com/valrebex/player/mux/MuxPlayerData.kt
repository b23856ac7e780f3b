package com.valrebex.player.mux

/** Player and video attributes handed with the player's analytics events. */
data class MuxPlayerData(val propertyKey: String) {
    var playerName: String? = null
    var playerVersion: String? = null
    var subPropertyId: String? = null
    var viewerUserId: String? = null
    var videoContentType: String? = null
    var videoSeries: String? = null

    companion object {
        fun forPropertyKey(propertyKey: String) = MuxPlayerData(propertyKey)
    }
}
