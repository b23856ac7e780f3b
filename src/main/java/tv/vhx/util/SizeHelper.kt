/*
 * Converts dp to pixels at the context's density and truncates the result, so 1.5dp at density 1.5
 * gives 2; a null context gives 0.
 */
package tv.vhx.util

import android.content.Context
import android.util.TypedValue

/** Converts dp sizes to pixels. */
object SizeHelper {
    fun getPixels(context: Context?, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, (context ?: return 0).resources.displayMetrics).toInt()
}
