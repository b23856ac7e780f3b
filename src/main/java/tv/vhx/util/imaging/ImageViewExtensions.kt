package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** Loads [url] into the view through Glide, showing [placeholder] meanwhile (and for a blank url); the application's
 * Glide, as views are also cleared while their activity is destroyed. */
fun ImageView.loadImage(url: String?, placeholder: Drawable? = null, crossfade: Boolean = false) {
    val request = GlideApp.with(context.applicationContext).load(url?.ifBlank { null }).placeholder(placeholder)
    (if (crossfade) request.transition(DrawableTransitionOptions.withCrossFade()) else request).into(this)
}

fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int, crossfade: Boolean = false) =
    loadImage(url, AppCompatResources.getDrawable(context, placeholder), crossfade)
