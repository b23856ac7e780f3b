/*
 * Null-tolerant String and Long helpers; a null is never an email.
 */
package tv.vhx.extension

import android.text.Spanned
import android.util.Patterns
import androidx.core.text.HtmlCompat

val String?.isEmail: Boolean
    get() = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String?.getValueOrEmpty(): String = this ?: ""

fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun String.removeHttp(): String = replace(Regex("https?://"), "")

fun Long?.orZero(): Long = this ?: 0L
