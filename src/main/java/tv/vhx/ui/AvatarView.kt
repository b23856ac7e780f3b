/*
 * Stacks an initials label under an image view, both filling the frame, so the initials stay
 * visible until Glide draws a circle-cropped picture over them.
 */
package tv.vhx.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.util.imaging.GlideApp

/** A round user picture, showing the user's initials until the picture loads. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val initialsView = TextView(context).apply { gravity = Gravity.CENTER }
    private val imageView = ImageView(context)

    init {
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setInitialsFromString(name: String?) {
        // Takes the first letter of at most two words, uppercased. For example, "ada  lovelace
        // king" gives "AL". The double space makes an empty word, which is dropped, and a null
        // name gives an empty label.
        initialsView.text = name.orEmpty().split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    }

    fun loadAvatarFromUrl(url: String?) {
        // Clearing first means a null url leaves only the initials showing, not the previous
        // picture.
        imageView.setImageDrawable(null)
        if (url != null) GlideApp.with(context).load(url).circleCrop().into(imageView)
    }
}
