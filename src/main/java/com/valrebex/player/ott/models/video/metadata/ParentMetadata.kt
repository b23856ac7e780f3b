package com.valrebex.player.ott.models.video.metadata

/** The parent (series, movie...) of a video, shown with its details. */
interface ParentMetadata
