/*
 * Gson fills these fields from the API's JSON keys. Every field is nullable and defaults to null,
 * so an absent key gives null rather than an empty list, and callers must handle that.
 */
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** Descriptive data of an item: people, tags, genres, dates, ratings, season. */
data class Metadata(
    @SerializedName("cast") val castMembers: List<CastMember>? = null,
    @SerializedName("crew") val crewMembers: List<CrewMember>? = null,
    @SerializedName("tags") val tags: List<Tag>? = null,
    @SerializedName("genres") val genres: List<Genre>? = null,
    @SerializedName("release_dates") val releaseDates: List<ReleaseDate>? = null,
    @SerializedName("ratings") val ratings: List<Rating>? = null,
    @SerializedName("season") val season: Season? = null,
    @SerializedName("analytics_parent_name") val analyticsParentName: String? = null,
    @SerializedName("background") val background: Background? = null
) {
    /**
     * cast and crew return the very same list objects as castMembers and crewMembers.
     */
    val cast: List<CastMember>?
        get() = castMembers

    val crew: List<CrewMember>?
        get() = crewMembers

    /**
     * The season number and episode number are nullable independently, so an item may carry one
     * without the other.
     */
    data class Season(
        @SerializedName("number") val number: Int? = null,
        @SerializedName("episode_number") val episodeNumber: Int? = null
    )

    data class Background(@SerializedName("main_medium") val mainMedium: String? = null)
}
