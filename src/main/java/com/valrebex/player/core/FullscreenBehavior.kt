package com.valrebex.player.core

/** What a [VimeoVideoPlayer] does when it enters or leaves fullscreen. */
abstract class FullscreenBehavior {
    abstract fun enterFullscreen()
    abstract fun exitFullscreen()
    abstract fun isFullscreen(): Boolean
    open fun finishedFullscreenTransition(isFullscreen: Boolean) {}
}
