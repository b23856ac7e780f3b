package com.valrebex.player.offline

import com.google.android.exoplayer2.offline.Download

val Download.completed: Boolean
    get() = state == Download.STATE_COMPLETED

val Download.failed: Boolean
    get() = state == Download.STATE_FAILED
