/*
 * Turns launch intents and Branch sessions into collection, video and live-event ids for a
 * caller-supplied onDeepLink callback. handleIntent tries intent extras first, including merged
 * notification data and search actions, and parses the data URI only when extras did not lead to a
 * handled link. initBranch registers a separate Branch callback reading the same three ids.
 */
package tv.vhx.util

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import io.branch.referral.Branch
import tv.vhx.extension.debugLog
import tv.vhx.firebase.parseNotificationData
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent

object DeepLinkHelper {
    private const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"
    private const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
    private const val LAUNCH_LIVE_EVENT_EXTRA = "LaunchLiveEventExtra"
    private const val CONTEXT_PARENT_ID_EXTRA = "context_id_extra"
    private const val CONTEXT_PARENT_TYPE_EXTRA = "context_type_extra"

    /**
     * The callback gets collection, video and live-event ids plus a context parent, any of which
     * may be null, and its Boolean result decides whether the link counts as handled.
     */
    fun handleIntent(intent: Intent, searchFragment: SearchFragment?, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean) {
        // Try to open UI if the link is from an extras
        if (!openFromExtras(intent, searchFragment, onDeepLink)) {
            openFromIntentData(intent, onDeepLink)
        }
    }

    private fun openFromExtras(intent: Intent, searchFragment: SearchFragment?, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean): Boolean {
        intent.extras?.also { extras ->
            intent.putExtras(parseNotificationData(extras))

            if (Intent.ACTION_SEARCH == intent.action) {
                extras.getString(SearchManager.QUERY)?.also {
                    searchFragment?.search(it)
                }
                // A search intent counts as handled even when the query is missing or no search
                // fragment is given, so the data URI is never parsed for it.
                return true
            } else {
                // Missing extras default to -1, and any id of zero or below becomes null.
                val collectionId = extras.getLong(LAUNCH_COLLECTION_EXTRA, -1L).takeIf { it > 0L }
                val videoId = extras.getLong(LAUNCH_VIDEO_EXTRA, -1L).takeIf { it > 0L }
                val liveId = extras.getLong(LAUNCH_LIVE_EVENT_EXTRA, -1L).takeIf { it > 0L }
                val contextId = extras.getLong(CONTEXT_PARENT_ID_EXTRA, -1L).takeIf { it > 0L }
                val contextType = extras.getString(CONTEXT_PARENT_TYPE_EXTRA)
                // A context parent is built only when both its id and type are present.
                val contextParent = if (contextId != null && contextType != null) {
                    ContextParent.from(contextId, null, contextType)
                } else {
                    null
                }
                if (onDeepLink(collectionId, videoId, liveId, contextParent)) {
                    // Launch extras are cleared only after the callback accepts them, so handling
                    // the same intent again finds no ids to open.
                    intent.removeExtra(LAUNCH_VIDEO_EXTRA)
                    intent.removeExtra(LAUNCH_COLLECTION_EXTRA)
                    intent.removeExtra(LAUNCH_LIVE_EVENT_EXTRA)
                    intent.removeExtra(CONTEXT_PARENT_ID_EXTRA)
                    intent.removeExtra(CONTEXT_PARENT_TYPE_EXTRA)
                    return true
                }
            }
        }

        // Reached when there are no extras or the callback declined, which lets handleIntent fall
        // back to the data URI.
        return false
    }

    private fun openFromIntentData(intent: Intent, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean): Boolean {
        intent.dataString?.also {
            val parts = it.split('/', '=', '?', '&')
            var collectionId: Long? = null
            var videoId: Long? = null
            var liveId: Long? = null
            for (i in parts.indices) {
                val prev = parts.getOrNull(i - 1)
                val current = parts[i]
                when (prev) {
                    "collection" -> current.toLongOrNull()?.also { collectionId = it }
                    "video" -> current.toLongOrNull()?.also { videoId = it }
                    "live_event" -> current.toLongOrNull()?.also { liveId = it }
                }
            }
            return onDeepLink(collectionId, videoId, liveId, null)
        }
        return false
    }

    fun initBranch(activity: Activity, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean) {
        Branch.getAutoInstance(activity.applicationContext)
        Branch.sessionBuilder(activity).withCallback { referringParams, error ->
            when {
                error != null -> activity.debugLog("Branch Error: ${error.message}")
                referringParams != null -> try {
                    // Links marked as non-Branch are ignored. getLong failures on non-numeric
                    // values are caught and printed without calling onDeepLink, and the callback's
                    // result is not used here.
                    if (!referringParams.has("+non_branch_link")) {
                        val collectionId = if (referringParams.has("collection")) {
                            referringParams.getLong("collection")
                        } else {
                            null
                        }
                        val videoId = if (referringParams.has("video")) {
                            referringParams.getLong("video")
                        } else {
                            null
                        }
                        val liveId = if (referringParams.has("live_event")) {
                            referringParams.getLong("live_event")
                        } else {
                            null
                        }
                        onDeepLink(collectionId, videoId, liveId, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.withData(activity.intent.data).init()
    }
}
