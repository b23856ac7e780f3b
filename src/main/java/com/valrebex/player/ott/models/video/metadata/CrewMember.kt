package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** A crew member and the role held. */
data class CrewMember(
    @SerializedName("name") val name: String,
    @SerializedName("role") val role: String?
)
