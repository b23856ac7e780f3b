/*
 * Builds live info from a live video's status and schedule, or from an event's latest video;
 * otherwise null.
 */
package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.OttVideo

fun OttVideo.getLiveInfo(): LiveInfo? = if (isLiveVideo) LiveInfo(liveStatus, scheduledAt) else null

fun LiveEvent.getLiveInfo(): LiveInfo? = latestVideo?.let { LiveInfo(it.status, it.scheduledAt) }
