/*
 * Lets an item expose its metadata; it counts as interactive when any of cast, crew, genres or
 * tags is non-empty.
 */
package tv.vhx.api.models.item

import com.valrebex.player.ott.models.video.metadata.Metadata

/** An item that carries [Metadata]. */
interface MetadataHolder {
    val metadata: Metadata?

    val hasInteractiveMetadata: Boolean
        get() = metadata?.run { !cast.isNullOrEmpty() || !crew.isNullOrEmpty() || !genres.isNullOrEmpty() || !tags.isNullOrEmpty() } == true
}
