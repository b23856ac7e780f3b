package tv.vhx.api.analytics.bigpicture

/** Plan durations of the BigPicture "Subscription Plan Selected" event. */
enum class VxPlanDuration(val value: String)
