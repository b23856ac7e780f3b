package tv.vhx.util.imaging

import android.widget.ImageView

/** Loads item thumbnails into image views. */
object ImageHelper {
    fun load(imageView: ImageView, url: String?) = imageView.loadImage(url)
}
