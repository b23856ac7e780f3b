package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import tv.vhx.VHXApplication

/** Single sign-on through the site's identity provider: where its code is traded for a token. */
object SsoManager {
    const val SIGN_OUT_REQUEST_CODE = 550

    fun getTokenUrl(): String = "${VHXApplication.preferences.baseUrl}oauth/token"

    fun getRedirectUrl(): String = "${VHXApplication.context.packageName}://sso"

    /** The identity provider's sign-out page; none is known to this app, so the caller signs out locally. */
    fun signOutIntent(activity: Activity): Intent? = null

    fun onActivityResult(requestCode: Int, onSignedOut: () -> Unit) {
        if (requestCode == SIGN_OUT_REQUEST_CODE) onSignedOut()
    }
}
