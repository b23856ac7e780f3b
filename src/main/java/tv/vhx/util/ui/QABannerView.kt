package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import tv.vhx.VHXApplication

/** A banner naming the server the app talks to, shown only when it is not the production one. */
class QABannerView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        isVisible = VHXApplication.isUsingQaServer
        text = VHXApplication.preferences.baseUrl
    }
}
