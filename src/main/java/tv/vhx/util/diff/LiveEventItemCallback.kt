/*
 * Treats two live events as unchanged only when the base check passes and their latest video,
 * metadata and comments flag all match.
 */
package tv.vhx.util.diff

import tv.vhx.api.models.live.LiveEvent

object LiveEventItemCallback : GenericItemCallback<LiveEvent>() {

    override fun areContentsTheSame(oldItem: LiveEvent, newItem: LiveEvent): Boolean {
        return super.areContentsTheSame(oldItem, newItem)
                && oldItem.latestVideo == newItem.latestVideo
                && oldItem.metadata == newItem.metadata
                && oldItem.commentsEnabled == newItem.commentsEnabled
    }
}
