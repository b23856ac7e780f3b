package tv.vhx

import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.Customer

/** The signed-in customer as last known, without asking the server. */
object Session {
    fun getCachedUser(): Customer? = AccessApiClient.customerLiveData.value ?: VHXApplication.preferences.customer
}
