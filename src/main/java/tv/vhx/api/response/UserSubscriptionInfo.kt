/*
 * Holds a user's resolved subscription status and its source; both subscribed statuses count as
 * active.
 */
package tv.vhx.api.response

import tv.vhx.api.models.JSONModel

data class UserSubscriptionInfo(val userStatus: UserStatus, val subscriptionSource: String?) :
    JSONModel() {

    val hasActiveSubscription: Boolean
        get() = (userStatus == UserStatus.SubscribedMainProduct || userStatus == UserStatus.SubscribedOtherProduct)
}
