package com.valrebex.player.core

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

/** How the video fills its view. */
enum class ScaleType(val resizeMode: Int) {
    FIT_CENTER(AspectRatioFrameLayout.RESIZE_MODE_FIT),
    CENTER_CROP(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
}
