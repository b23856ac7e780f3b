/*
 * Converts Team objects to and from JSON objects keyed team_id and team_role, using adapters
 * fetched once from the Moshi instance. fromJson accepts the keys in any order, skips unknown keys
 * with their values, and builds a Team only after the object closes. An explicit null or a missing
 * key for either field makes reading fail. toJson writes both keys in one fixed order and refuses
 * a null Team.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TeamJsonAdapter(moshi: Moshi) : JsonAdapter<Team>() {
    /**
     * A name's position here is the index selectName returns, so branches 0 and 1 in fromJson
     * depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("team_id",
        "team_role")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "teamId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "teamRole")

    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Team").append(')')
    }

    override fun fromJson(reader: JsonReader): Team {
        reader.beginObject()
        var teamId: Long? = null
        var teamRole: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
            0 -> teamId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("teamId",
                    "team_id", reader)
            1 -> teamRole = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("teamRole",
                    "team_role", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"team_id": 5} ends the loop with teamRole still null, so this step fails with
        // a missing-property error for team_role.
        return Team(
                teamId = teamId ?: throw Util.missingProperty("teamId", "team_id", reader),
                teamRole = teamRole ?: throw Util.missingProperty("teamRole", "team_role", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Team?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("team_id")
        longAdapter.toJson(writer, value_.teamId)
        writer.name("team_role")
        stringAdapter.toJson(writer, value_.teamRole)
        writer.endObject()
    }
}
