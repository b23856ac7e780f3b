package tv.vhx.video.player

import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.core.ScaleType
import com.valrebex.player.core.VimeoVideoPlayer

// Always reports fullscreen; leaving fullscreen puts the player's scale type back to FIT_CENTER
class ResetScaleTypeFullscreenBehavior(val player: VimeoVideoPlayer) : FullscreenBehavior() {
    override fun enterFullscreen() {}
    override fun exitFullscreen() {
        player.scaleType = ScaleType.FIT_CENTER
    }
    override fun isFullscreen() = true
}
