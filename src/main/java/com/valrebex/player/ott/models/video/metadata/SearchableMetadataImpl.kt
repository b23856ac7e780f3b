package com.valrebex.player.ott.models.video.metadata

/** A metadata search given by its key and value. */
data class SearchableMetadataImpl(
    override val queryKey: String,
    override val queryValue: String
) : SearchableMetadata
