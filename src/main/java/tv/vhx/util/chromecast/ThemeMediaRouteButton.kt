package tv.vhx.util.chromecast

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.mediarouter.app.MediaRouteButton

/** A cast button whose icon takes the tint of the toolbar it sits in. */
class ThemeMediaRouteButton(context: Context, attrs: AttributeSet? = null) : MediaRouteButton(context, attrs) {

    fun setTintColor(@ColorInt color: Int) = setRemoteIndicatorDrawable(
        ContextCompat.getDrawable(context, androidx.mediarouter.R.drawable.mr_button_light)?.mutate()?.apply { setTint(color) }
    )
}
