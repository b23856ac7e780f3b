package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** An actor and the character played. */
data class CastMember(
    @SerializedName("character") val character: String?,
    @SerializedName("actor") val actor: String
)
