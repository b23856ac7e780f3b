package tv.vhx.firebase

import android.os.Bundle

private val LAUNCH_ID_KEYS = listOf("LaunchCollectionExtra", "LaunchVideoExtra", "LaunchLiveEventExtra", "context_id_extra")

/** A push notification's data keeps its ids as text: gives them back as the launch extras' longs. */
fun parseNotificationData(extras: Bundle): Bundle = Bundle().apply {
    LAUNCH_ID_KEYS.forEach { key -> (extras.get(key) as? String)?.toLongOrNull()?.let { putLong(key, it) } }
}
