/*
 * Holds a user's account state read from JSON. The three Booleans are required, while subscription
 * type, teams, both ids and flags are nullable. Note that the key is_mod feeds isStaff.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
        @Json(name = "subscription_type") val subscriptionType: String?,
        @Json(name = "is_mod") val isStaff: Boolean,
        @Json(name = "teams") val teams: List<Team>?,
        @Json(name = "user_id") val userId: Long?,
        @Json(name = "create_guest_user_id") val createGuestUserId: Long?,
        @Json(name = "create_is_guest") val isGuestForCreate: Boolean,
        @Json(name = "is_free_trial") val isInFreeTrial: Boolean,
        @Json(name = "flags") val flags: MutableList<String>?
)
