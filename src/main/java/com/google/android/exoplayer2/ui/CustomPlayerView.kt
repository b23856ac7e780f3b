package com.google.android.exoplayer2.ui

import android.content.Context

/** The player SDK's video view: ExoPlayer's view with its surface and subtitles but without its own controls. */
class CustomPlayerView(context: Context) : StyledPlayerView(context) {
    init {
        useController = false
    }
}
