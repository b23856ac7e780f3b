package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** A tag of an item. */
data class Tag(@SerializedName("name") val name: String)
