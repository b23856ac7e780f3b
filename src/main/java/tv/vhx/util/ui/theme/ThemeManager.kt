/*
 * Resolves attributes through the context's theme, and picks black or white for a background by
 * its luminance. The action bar's tint comes from colorPrimary through that same choice.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** Reads colours and drawables from the current theme and derives readable colours from the brand's. */
object ThemeManager {

    /**
     * Relative luminance runs from 0 to 1; a colour above this value counts as light and gets
     * black on top.
     */
    private const val LIGHT_LUMINANCE = 0.5

    @ColorInt
    fun getAttributeColor(context: Context?, @AttrRes attr: Int, @ColorInt defaultColor: Int = Color.BLACK): Int {
        val value = TypedValue()
        // Falls back to defaultColor when the context is null or the attribute doesn't resolve.
        return if (context?.theme?.resolveAttribute(attr, value, true) == true) value.data else defaultColor
    }

    /** The resource id of the dimension the theme gives [attr]. */
    fun getAttributeDimension(context: Context?, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // The return value is ignored: with a null context or an unresolved attribute, resourceId
        // stays 0 from the fresh TypedValue.
        context?.theme?.resolveAttribute(attr, value, true)
        return value.resourceId
    }

    @ColorInt
    fun getActionBarColor(context: Context?): Int = getAttributeColor(context, tv.vhx.R.attr.colorPrimary)

    @ColorInt
    fun getActionBarTintColor(context: Context?): Int = getTextColor(getActionBarColor(context))

    @DrawableRes
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // Unlike the helpers above, this one needs a context; an unresolved attribute gives 0.
        context.theme.resolveAttribute(attr, value, true)
        return value.resourceId
    }

    /** Black or white, whichever reads better on [color]. */
    @ColorInt
    fun getContrastedColor(@ColorInt color: Int): Int =
        if (ColorUtils.calculateLuminance(color) > LIGHT_LUMINANCE) Color.BLACK else Color.WHITE

    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int = getContrastedColor(backgroundColor)

    fun getTintedDrawable(context: Context, @DrawableRes drawableId: Int, @ColorInt color: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableId)?.mutate()?.also { DrawableCompat.setTint(it, color) }

    fun getPlaceholderDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, tv.vhx.R.drawable.ic_placeholder)

    fun tintBackground(view: View) {
        // A view with no background is left unchanged.
        view.background?.setTint(VHXApplication.getColor(Branded.focusColor))
    }

    /** The TV screens' theme (leanback, with the attributes AppCompat checks). */
    val tvBrowseThemeBasedOnLuminosity: Int = R.style.TvAppTheme
}
