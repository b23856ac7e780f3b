// Stand-in for the Zendesk SDK's core (no registry serves it): keeps the help center URL (a setting: tests
// re-init it with the stub server's URL) and the identity that support requests are sent under.
package zendesk.core

import android.content.Context

object Zendesk {
    var url: String? = null
        private set
    var identity: AnonymousIdentity? = null

    fun init(context: Context, url: String, appId: String, clientId: String) {
        this.url = url
    }

    fun isInitialized(): Boolean = url != null
}
