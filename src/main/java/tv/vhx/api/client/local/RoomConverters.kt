/*
 * Room calls these pairs to turn entity field types into column values and back. Dates and
 * durations become numbers, metadata and lists become JSON through the app's Gson, and a download
 * status becomes its code. Nulls pass through as null, except in the DownloadStatus pair, which is
 * non-null both ways.
 */
package tv.vhx.api.client.local

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.item.apiGson
import tv.vhx.api.models.video.DownloadStatus

/** Column conversions of the app's Room databases (nested models as JSON). */
class RoomConverters {
    private val gson = apiGson()

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromDuration(duration: Duration?): Long? = duration?.seconds

    /**
     * Stored as whole seconds.
     */
    @TypeConverter
    fun toDuration(seconds: Long?): Duration? = seconds?.let { Duration(it) }

    @TypeConverter
    fun fromMetadata(metadata: Metadata?): String? = metadata?.let { gson.toJson(it) }

    @TypeConverter
    fun toMetadata(json: String?): Metadata? = json?.let { gson.fromJson(it, Metadata::class.java) }

    @TypeConverter
    fun fromIds(ids: List<Long>?): String? = ids?.let { gson.toJson(it) }

    /**
     * The TypeToken keeps the element type, so Gson parses the elements as Long values.
     */
    @TypeConverter
    fun toIds(json: String?): List<Long>? = json?.let { gson.fromJson(it, object : TypeToken<List<Long>>() {}.type) }

    @TypeConverter
    fun fromStrings(strings: List<String>?): String? = strings?.let { gson.toJson(it) }

    @TypeConverter
    fun toStrings(json: String?): List<String>? = json?.let { gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }

    @TypeConverter
    fun fromDownloadStatus(status: DownloadStatus): Int = status.code

    /**
     * An unknown code reads back as QUEUED instead of failing.
     */
    @TypeConverter
    fun toDownloadStatus(code: Int): DownloadStatus = DownloadStatus.fromCode(code) ?: DownloadStatus.QUEUED
}
