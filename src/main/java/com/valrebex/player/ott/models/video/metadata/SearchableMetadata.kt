package com.valrebex.player.ott.models.video.metadata

/** A metadata value that videos can be searched by, as `queryKey:queryValue`. */
interface SearchableMetadata {
    val queryKey: String
    val queryValue: String
}
