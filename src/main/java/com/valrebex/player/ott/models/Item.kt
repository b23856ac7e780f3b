package com.valrebex.player.ott.models

import java.util.Date

/** An entry of the OTT catalog: video, collection, live event or product. */
interface Item {
    val id: Long
    val title: String?
    val description: String?
    val pageUrl: String?
    val siteId: Long?
        get() = null
    val thumbnails: Thumbnails?
    val createdAt: Date?
        get() = null
    val updatedAt: Date?
        get() = null
}
