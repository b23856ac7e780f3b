/*
 * Wraps each inflated layout in a FrameLayout it keeps, then applyModalLayout styles that wrapper
 * from the useModalLayout flag. When modal, the wrapper is dimmed and clickable and the content is
 * narrowed to modalWidth; otherwise it is transparent and the content is full width. The flag may
 * be set before or after inflation, since both setUseModalLayout and createModalContainer apply
 * it.
 */
package tv.vhx

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment

/** A screen shown as a centred card over a dimmed background when modal (tablets), full screen otherwise. */
abstract class ModalBaseFragment : NoNetworkOverlayBaseFragment() {

    private var useModalLayout = false
    private var contentView: View? = null
    private var modalContainer: FrameLayout? = null

    /**
     * 80% of the smaller screen side; for example, 1000 px gives 800.
     */
    val modalWidth: Int
        get() = (Device.smallerScreenDimension * 0.8f).toInt()

    fun setUseModalLayout(useModalLayout: Boolean) {
        this.useModalLayout = useModalLayout
        applyModalLayout()
    }

    fun getContentView(): View? = contentView

    override fun inflate(inflater: LayoutInflater, layoutRes: Int, container: ViewGroup?): View =
        createModalContainer(inflater, inflater.inflate(layoutRes, container, false), container)

    fun createModalContainer(inflater: LayoutInflater, contentView: View, container: ViewGroup?): View {
        this.contentView = contentView
        return FrameLayout(inflater.context).also {
            // Setting a click listener also makes the view clickable, so applyModalLayout must run
            // after it to turn clickability back off in full-screen mode.
            it.setOnClickListener { onDimBackgroundPressed() }
            it.addView(contentView)
            modalContainer = it
            applyModalLayout()
        }
    }

    open fun onDimBackgroundPressed() {
        activity?.onBackPressed()
    }

    private fun applyModalLayout() {
        // Before inflation there is no wrapper yet; the flag takes effect when
        // createModalContainer builds one.
        val container = modalContainer ?: return
        container.setBackgroundColor(if (useModalLayout) DIM_COLOR else Color.TRANSPARENT)
        container.isClickable = useModalLayout
        contentView?.layoutParams = FrameLayout.LayoutParams(
            if (useModalLayout) modalWidth else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL,
        )
    }

    private companion object {
        /**
         * Black at alpha 153 of 255, about 60% opacity.
         */
        val DIM_COLOR = Color.argb(153, 0, 0, 0)
    }
}
