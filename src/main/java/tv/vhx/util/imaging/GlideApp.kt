package tv.vhx.util.imaging

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** Glide's entry point under the name its generated API would have (no app module is generated here). */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)
}
