/*
 * Pairs a numeric team id with a role string under JSON keys team_id and team_role.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Team(@Json(name = "team_id") val teamId: Long,
                @Json(name = "team_role") val teamRole: String
        ) {
}
