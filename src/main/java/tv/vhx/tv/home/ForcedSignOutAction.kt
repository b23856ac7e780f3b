package tv.vhx.tv.home

import android.app.Activity
import tv.vhx.VHXApplication

/** What the TV does once the viewer has read that the site signed them out: forget the account and start over. */
fun forcedSignOutAction(activity: Activity): () -> Unit = {
    VHXApplication.signOut()
    VHXApplication.restart(activity)
}
