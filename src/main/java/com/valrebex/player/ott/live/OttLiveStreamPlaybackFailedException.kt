package com.valrebex.player.ott.live

/** A live stream could not be played; [wrappedPlayerException] is the player's error. */
class OttLiveStreamPlaybackFailedException(val wrappedPlayerException: Exception?) : Exception(wrappedPlayerException)
