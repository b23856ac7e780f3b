package com.valrebex.player.ott.models

/** The images of an item, by aspect ratio and use. */
interface Thumbnails {
    val video16x9: Thumbnail?
    val video1x1: Thumbnail?
    val video2x3: Thumbnail?
    val video16x6: Thumbnail?
    val video16x14: Thumbnail?
    val video2x3Featured: Thumbnail?
    val background16x9: Thumbnail?
    val logo12x5: Thumbnail?

    val aspectRatio16by9: Thumbnail?
        get() = video16x9
}
