/*
 * Converts User objects to and from JSON. fromJson walks the object's keys in whatever order they
 * arrive and lets selectName pick a branch through the options table. Each value waits in a local
 * nullable until the object is closed, and only then is the User built. The keys is_mod,
 * create_is_guest and is_free_trial must be present and non-null, or reading fails. The other five
 * keys may be missing or null and come out as null. toJson writes all eight names in one fixed
 * order.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
    /**
     * A name's position here is the index selectName returns, so branches 0 to 7 in fromJson
     * depend on this order; a key not in the list yields -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("subscription_type",
        "is_mod", "teams", "user_id", "create_guest_user_id", "create_is_guest",
        "is_free_trial", "flags")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "subscriptionType")

    /**
     * Shared by all three required Boolean keys, for reading and writing alike.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "isStaff")

    private val nullableListOfTeamAdapter: JsonAdapter<List<Team>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                Team::class.java), emptySet(), "teams")

    /**
     * Asks for the boxed Long type, so a JSON null can come back as Kotlin null; user_id and
     * create_guest_user_id share it.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "userId")

    private val nullableListOfStringAdapter: JsonAdapter<MutableList<String>?> =
            moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java),
        emptySet(), "flags")

    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }

    override fun fromJson(reader: JsonReader): User {
        reader.beginObject()
        var subscriptionType: String? = null
        var isStaff: Boolean? = null
        var teams: List<Team>? = null
        var userId: Long? = null
        var createGuestUserId: Long? = null
        var isGuestForCreate: Boolean? = null
        var isInFreeTrial: Boolean? = null
        var flags: MutableList<String>? = null
        // A key repeated in the input is read each time and the last value wins, e.g. is_mod true
        // then false gives isStaff false.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
            // An explicit null here gives the same result as leaving subscription_type out.
            0 -> subscriptionType = nullableStringAdapter.fromJson(reader)
            // For a required flag, an explicit null fails at once, naming both isStaff and is_mod,
            // instead of defaulting to false.
            1 -> isStaff = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isStaff",
                    "is_mod", reader)
            2 -> teams = nullableListOfTeamAdapter.fromJson(reader)
            3 -> userId = nullableLongAdapter.fromJson(reader)
            4 -> createGuestUserId = nullableLongAdapter.fromJson(reader)
            5 -> isGuestForCreate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isGuestForCreate",
                    "create_is_guest", reader)
            6 -> isInFreeTrial = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isInFreeTrial",
                    "is_free_trial", reader)
            7 -> flags = nullableListOfStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required keys are checked only here, after endObject, so a missing is_mod is reported
        // even though no branch ever saw it.
        return User(
                subscriptionType = subscriptionType,
                isStaff = isStaff ?: throw Util.missingProperty("isStaff", "is_mod", reader),
                teams = teams,
                userId = userId,
                createGuestUserId = createGuestUserId,
                isGuestForCreate = isGuestForCreate ?: throw
                Util.missingProperty("isGuestForCreate", "create_is_guest", reader),
                isInFreeTrial = isInFreeTrial ?: throw Util.missingProperty("isInFreeTrial",
                        "is_free_trial", reader),
                flags = flags
        )
    }

    override fun toJson(writer: JsonWriter, value_: User?) {
        // A null User is refused rather than written as JSON null; callers wanting null output
        // must wrap the adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subscription_type")
        nullableStringAdapter.toJson(writer, value_.subscriptionType)
        writer.name("is_mod")
        booleanAdapter.toJson(writer, value_.isStaff)
        writer.name("teams")
        nullableListOfTeamAdapter.toJson(writer, value_.teams)
        writer.name("user_id")
        nullableLongAdapter.toJson(writer, value_.userId)
        writer.name("create_guest_user_id")
        nullableLongAdapter.toJson(writer, value_.createGuestUserId)
        writer.name("create_is_guest")
        booleanAdapter.toJson(writer, value_.isGuestForCreate)
        writer.name("is_free_trial")
        booleanAdapter.toJson(writer, value_.isInFreeTrial)
        writer.name("flags")
        nullableListOfStringAdapter.toJson(writer, value_.flags)
        writer.endObject()
    }
}
