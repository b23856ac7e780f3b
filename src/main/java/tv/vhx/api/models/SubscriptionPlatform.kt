package tv.vhx.api.models

/** Where a subscription was bought. */
enum class SubscriptionPlatform(val platform: String) {
    WEB("web"),
    API("api")
}
