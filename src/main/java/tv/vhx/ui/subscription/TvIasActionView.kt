package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A focusable in-app purchase button of the TV purchase screen (buy, rent, product details). */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs)
