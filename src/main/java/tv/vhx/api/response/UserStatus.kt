package tv.vhx.api.response

/** Subscription status of the user. */
enum class UserStatus {
    SubscribedMainProduct,
    SubscribedOtherProduct,
    Unsubscribed,
    NeverSubscribed
}
