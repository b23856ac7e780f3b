package com.valrebex.player.controls

/** Settings of the player controls: the up-next popup and the live event messages. */
data class VimeoPlayerControlsConfig(
    val continuousPopupEnabled: Boolean = false,
    val showContinuousPopupRemainingInterval: Long = 10L,
    val liveEventScheduledDateText: String? = null,
    val liveEventEndedText: String? = null
)
