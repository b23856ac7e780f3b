/*
 * Extensions on any Item: kind checks, trailer presence, description as HTML or text, and
 * thumbnail URLs picked by shape and size.
 */
package tv.vhx.api.models.item

import android.text.Spanned
import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.product.OTTProduct

fun Item.isSeason(): Boolean = (this as? Collection)?.type == CollectionType.SEASON

fun Item.isSeries(): Boolean = (this as? Collection)?.type == CollectionType.SERIES

/** The video inside a playback wrapper, or the item itself. */
fun Item.extractRealItem(): Item = (this as? OttVideoInfo)?.video ?: this

/**
 * A product's null or non-positive trailerVideoId counts as no trailer.
 */
val Item.hasTrailer: Boolean
    get() = when (this) {
        is Collection -> trailerId != null
        is OTTProduct -> (trailerVideoId ?: 0L) > 0L
        else -> false
    }

/**
 * A null description gives an empty Spanned.
 */
fun Item.getDescriptionHtml(): Spanned = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)

/** The description of [item] as plain text. */
fun descriptionTextOf(item: Item): String = item.getDescriptionPlainText()

val Item.descriptionHtml: Spanned
    /**
     * Without JvmName this getter would compile to getDescriptionHtml and clash with the function
     * of that name.
     */
    @JvmName("descriptionHtml") get() = getDescriptionHtml()

/**
 * Parses the HTML and trims the text, so tags vanish and leading or trailing blank lines are
 * removed.
 */
fun Item.getDescriptionPlainText(): String = getDescriptionHtml().toString().trim()

fun Item.getListThumbnailOrBlank(): String = thumbnails?.video16x9?.medium.orEmpty()

val Item.listThumbnailOrBlank: String
    /**
     * Same JvmName reason: the default getter name would clash with getListThumbnailOrBlank.
     */
    @JvmName("listThumbnailOrBlank") get() = getListThumbnailOrBlank()

fun Item.getSquareThumbnailOrBlank(): String = thumbnails?.video1x1?.medium.orEmpty()

fun Item.getVerticalThumbnailOrBlank(): String = thumbnails?.video2x3?.medium.orEmpty()

fun Item.getFeaturedVerticalThumbnailOrBlank(): String = thumbnails?.video2x3Featured?.large.orEmpty()

/**
 * Unlike the getters above, returns null rather than blank when the 16:6 image is missing.
 */
fun Item.getFullTakeoverThumbnail(): String? = thumbnails?.video16x6?.large
