/*
 * A dialog fragment whose content is set through chained setters before it is shown. The setters
 * only store values in fields or arguments, and onViewCreated copies them into one of three
 * layouts chosen by device kind (TV, tablet, phone). The lifecycle overrides also pick the style,
 * the dialog class, the window animation and the tablet width from the same device check. Every
 * setter therefore has to run before the view is created. Companion factories build preset
 * dialogs, and the concurrent-viewing ones report the pressed button through the fragment result
 * API rather than through callbacks held by the caller.
 */
package tv.vhx.tv.home

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.support.ZendeskActivity
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

open class OttDialog : DialogFragment() {

    /**
     * View references stay null until onViewCreated, and findViewById gives null when a layout
     * lacks an id, so every use of them is null-safe.
     */
    private var title: TextView? = null
    internal var message: TextView? = null
    internal var primaryButton: AppCompatTextView? = null
    private var secondaryButton: AppCompatTextView? = null
    private var closeButton: AppCompatImageView? = null
    private var footerText: TextView? = null
    private var errorCodeText: TextView? = null
    private var appVersion: TextView? = null

    /**
     * Protected, so subclasses can read the stored title.
     */
    protected var titleString: String? = null
    private var messageString: CharSequence? = null
    /**
     * An empty text means no primary button; setupButtons hides it.
     */
    private var primaryButtonText: String = ""
    private var screen: Screen? = null

    internal var progressBar: FrameLayout? = null
    /**
     * Holds the progress state requested before the view exists. For example, showProgress before
     * show caches VISIBLE, and onViewCreated applies it to the inflated progressBar.
     */
    private var progressBarVisibilityCache = View.GONE

    /**
     * Invoked last in onViewCreated, after setupButtons, so it can override the texts and colors
     * set there.
     */
    var onViewCreatedListener: ((view: View) -> Unit)? = null

    /**
     *  Listen for clicks on both primary and secondary buttons.
     */
    private var primaryButtonAction: (() -> Unit)? = null
    private var secondaryButtonAction: (() -> Unit)? = null

    private var onDismissListener: ((dialog: DialogInterface?) -> Unit)? = null
    private var onCancelListener: ((dialog: DialogInterface?) -> Unit)? = null

    /**
     * Applies only to the primary button; a secondary click always dismisses.
     */
    private var dismissAfterClick: Boolean = true

    /**
     * Zero means no secondary button.
     */
    private var secondaryButtonTextRes: Int = 0
    private var footerString: CharSequence? = null
    private var errorCodeString: String? = null

    /**
     * Set only by show(fragmentManager, showAppVersion); it defaults to false.
     */
    private var appVersionSeen = false

    private var hasSecondaryButtonDefaultFocus: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the framework makes again has lost the texts and actions it was built with
        if (savedInstanceState != null) dismissAllowingStateLoss()

        // Only the TV branch reads THEME_RES from arguments. The tablet branch keeps the default
        // style, and the phone branch picks a bottom-sheet theme from the light-theme preference.
        when {
            // getInt returns the default when the key is missing, and the elvis operator covers
            // null arguments.
            Device.isTv() -> setStyle(DialogFragment.STYLE_NO_FRAME, arguments?.getInt(THEME_RES, tv.vhx.R.style.TvThemedDialog) ?: tv.vhx.R.style.TvThemedDialog)
            Device.isTablet() -> { /* no-op */ }
            else -> {
                val theme = when {
                    VHXApplication.preferences.useLightTheme -> tv.vhx.R.style.DestructiveBottomSheetDialogThemeLight
                    else -> tv.vhx.R.style.DestructiveBottomSheetDialogTheme
                }
                setStyle(DialogFragment.STYLE_NORMAL, theme)
            }
        }

        // The screen event is sent only if setScreen ran before the fragment was created.
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return when {
            // Only this branch builds the dialog from the fragment's theme. The tablet Dialog and
            // the phone BottomSheetDialog are constructed without it.
            Device.isTv() -> super.onCreateDialog(savedInstanceState)
            Device.isTablet() -> Dialog(requireContext())
            else -> BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
        }
    }

    override fun onStart() {
        super.onStart()

        // The animation is set in onStart because the dialog window exists by then.
        if (Device.isTv() || Device.isTablet()) {
            dialog?.window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
        } else {
            dialog?.window?.setWindowAnimations(R.style.BottomSheetAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = when {
            Device.isTv() -> tv.vhx.R.layout.dialog_ott_tv
            Device.isTablet() -> tv.vhx.R.layout.dialog_ott_tablet
            else -> tv.vhx.R.layout.dialog_ott_phone
        }

        // attachToRoot is false because the dialog attaches the view itself.
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        primaryButton = view.findViewById(R.id.primaryButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)
        closeButton = view.findViewById(R.id.closeButton)

        title = view.findViewById<TextView>(R.id.title)?.apply {
            text = titleString
            // A null or blank title hides the view; the factories pass "" when no resource is
            // given, so the title is hidden.
            visibility = if (!titleString.isNullOrBlank()) View.VISIBLE else View.GONE
        }

        message = view.findViewById<TextView?>(tv.vhx.R.id.message)?.apply {
            text = messageString
            visibility = if (!messageString.isNullOrBlank()) View.VISIBLE else View.GONE
        }

        footerText = view.findViewById<TextView?>(tv.vhx.R.id.footerText)?.apply {
            text = footerString
            visibility = if (!footerString.isNullOrBlank()) View.VISIBLE else View.GONE
        }

        errorCodeText = view.findViewById<TextView?>(tv.vhx.R.id.errorCodeText)?.apply {
            text = errorCodeString
            // INVISIBLE rather than GONE keeps the error code's space reserved when none is set;
            // an empty but non-null string still counts as visible.
            visibility = when {
                errorCodeString != null -> View.VISIBLE
                else -> View.INVISIBLE
            }
        }

        // Must run after the three button lookups above, which it reads.
        setupButtons()

        appVersion = view.findViewById<TextView>(R.id.app_version)?.apply {
            visibility = when {
                appVersionSeen == true -> View.VISIBLE
                else -> View.GONE
            }
            // The version text is always filled; only its visibility depends on the flag.
            text = VHXApplication.displayVersion
        }

        progressBar = view.findViewById<FrameLayout?>(tv.vhx.R.id.progressBar)?.apply { visibility = progressBarVisibilityCache }

        onViewCreatedListener?.invoke(view)
    }

    private fun setupButtons() {
        // setup secondary button
        if (secondaryButtonTextRes != 0) {
            secondaryButton?.setText(secondaryButtonTextRes)
            if (Device.isTv()) {
                secondaryButton?.let { updateColorsDynamically(it) }
            }
            secondaryButton?.visibility = View.VISIBLE
            secondaryButton?.setOnClickListener {
                secondaryButtonAction?.invoke()
                dismiss()
            }
        } else {
            secondaryButton?.visibility = View.GONE
        }

        // setup primary button
        if (primaryButtonText.isNotEmpty()) {
            // theme is the fragment's style from setStyle. The destructive TV style is only
            // reached through THEME_RES on TV; it colors the text as an error and skips
            // focus-driven coloring.
            if (theme == R.style.TvThemedDialog_Destructive) {
                primaryButton?.setTextColor(VHXApplication.getColor(R.color.error_color))
            } else if (Device.isTv()) {
                primaryButton?.let { updateColorsDynamically(it) }
            }
            primaryButton?.text = primaryButtonText
            primaryButton?.visibility = View.VISIBLE
            primaryButton?.setOnClickListener {
                primaryButtonAction?.invoke()
                // Allow views requiring manual dismissal to avoid auto-dismissing upon clicking the primary button.
                if (dismissAfterClick) {
                    dismiss()
                }
            }
            // Primary action takes the default focus when present; otherwise a visible secondary button does.
            primaryButton?.requestFocus()
        } else {
            primaryButton?.visibility = View.GONE
            if (secondaryButton?.isVisible == true) {
                secondaryButton?.requestFocus()
            }
        }

        // explicitly set secondary button as default focus
        if (hasSecondaryButtonDefaultFocus) {
            // Runs after the primary button's focus request, so this later request wins when both
            // buttons are shown.
            secondaryButton?.requestFocus()
        }

        closeButton?.setOnClickListener { dismiss() }
        // The close button is shown only on tablets.
        closeButton?.visibility = if (Device.isTablet()) View.VISIBLE else View.GONE
    }

    private fun updateColorsDynamically(button: AppCompatTextView) {
        // Colors are computed once, when the listener is wired. Focused text uses a color
        // contrasting with the brand focus color, and unfocused text falls back to the theme's
        // primaryTextColor.
        val contrastingColor: Int = ContextCompat.getColor(button.context, Branded.focusColor).let { ThemeManager.getContrastedColor(it) }
        val defaultTextColor: Int = ThemeManager.getAttributeColor(button.context, R.attr.primaryTextColor)

        button.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ThemeManager.tintBackground(button)
                button.setTextColor(contrastingColor)
            } else {
                // Clearing the tint list removes the tint applied on focus.
                button.background?.setTintList(null)
                button.setTextColor(defaultTextColor)
            }
        }
        // Manually trigger the focus change, on the chance the view is already focused
        button.onFocusChangeListener.onFocusChange(button, button.isFocused)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal. A cancel also ends in a dismiss, so a cancelled dialog fires
        // both listeners.
        onDismissListener?.invoke(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke(dialog)
    }

    override fun onResume() {
        super.onResume()
        if (Device.isTablet()) {
            // 400dp becomes pixels through the display density; at density 2.0 the width is 800px
            // and the height wraps content. It is reapplied on each resume.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIALOG_WIDTH_DP, resources.displayMetrics)
            dialog?.window?.setLayout(width.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun setTheme(theme: Int) {
        // Keeps any existing arguments, such as video id, and adds the theme; only the TV branch
        // of onCreate reads it.
        arguments = (arguments ?: bundleOf()).apply { putInt(THEME_RES, theme) }
    }

    /**
     * Setters return this for chaining. Calls made after the view exists do not update the shown
     * views.
     */
    fun setTitle(title: String): OttDialog {
        this.titleString = title
        return this
    }

    fun setTitle(stringRes: Int): OttDialog {
        return setTitle(VHXApplication.getString(stringRes))
    }

    fun setMessage(message: CharSequence): OttDialog {
        this.messageString = message
        return this
    }

    fun setMessage(stringRes: Int): OttDialog {
        return setMessage(VHXApplication.getString(stringRes))
    }

    fun setMessage(stringRes: Int, vararg formatArgs: String): OttDialog {
        // formatArgs are spread into the resource's format placeholders.
        val contextString = VHXApplication.context.getString(stringRes, * formatArgs)
        return setMessage(contextString)
    }

    fun setFooterText(text: CharSequence): OttDialog {
        this.footerString = text
        return this
    }

    fun setErrorCodeText(text: String): OttDialog {
        this.errorCodeString = text
        return this
    }

    fun setScreen(screen: Screen): OttDialog {
        this.screen = screen
        return this
    }

    /**
     * Returns Unit, so it cannot be chained like the other setters.
     */
    fun setSecondaryButtonAsDefaultFocus() {
        hasSecondaryButtonDefaultFocus = true
    }

    fun setSecondaryButton(stringRes: Int, action: (() -> Unit)? = null): OttDialog {
        this.secondaryButtonTextRes = stringRes
        this.secondaryButtonAction = action
        return this
    }

    /**
     * Resolves the string now and delegates to the text overload.
     */
    fun setPrimaryButton(stringRes: Int, dismissAfterClick: Boolean = true, action: (() -> Unit)? = null): OttDialog {
        setPrimaryButton(VHXApplication.getString(stringRes), dismissAfterClick, action)
        return this
    }

    fun setPrimaryButton(text: String, dismissAfterClick: Boolean = true, action: (() -> Unit)? = null): OttDialog {
        this.primaryButtonText = text
        this.primaryButtonAction = action
        this.dismissAfterClick = dismissAfterClick
        return this
    }

    fun setOnDismissListener(onDismiss: ((dialog: DialogInterface?) -> Unit)? = null): OttDialog {
        this.onDismissListener = onDismiss
        return this
    }

    fun setOnCancelListener(onCancel: ((dialog: DialogInterface?) -> Unit)? = null): OttDialog {
        this.onCancelListener = onCancel
        return this
    }

    fun show(fragmentManager: FragmentManager, showAppVersion: Boolean = false) {
        appVersionSeen = showAppVersion
        // The tag is the class name, not the TAG constant.
        show(fragmentManager, OttDialog::class.java.name)
    }

    /**
     * When the view already exists, the bar changes at once; otherwise the cached value is applied
     * in onViewCreated.
     */
    fun showProgress(): OttDialog {
        progressBarVisibilityCache = View.VISIBLE
        if (view != null) {
            progressBar?.visibility = View.VISIBLE
        }
        return this
    }

    fun hideProgress(): OttDialog {
        progressBarVisibilityCache = View.GONE
        if (view != null) {
            progressBar?.visibility = View.GONE
        }
        return this
    }

    /**
     * The click opens ZendeskActivity with an article id parsed from a string resource;
     * toLongOrNull yields null when the text is not a number. The span covers the first occurrence
     * of fullText in spannable.
     */
    internal fun setupLearnMore(spannable: SpannableString, context: Context, fullText: String) {
        val clickableTextSpan = ClickableTextSpan(true) {
            val id = getString(tv.vhx.R.string.zendesk_concurrent_viewing_article_id).toLongOrNull()
            val intent = Intent(context, ZendeskActivity::class.java).putExtra("ZendeskActivity.ARTICLE_ID", id as Serializable?)
            startActivity(intent)
        }

        val startIndex = spannable.indexOf(fullText)
        val endIndex = startIndex + fullText.length
        spannable.setSpan(clickableTextSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    fun getVideoId(): Long {
        // Returns -1 only when there are no arguments; if arguments exist without VIDEO_ID,
        // Bundle.getLong gives 0.
        return arguments?.getLong(VIDEO_ID) ?: -1L
    }

    fun isTrailer(): Boolean {
        return arguments?.getBoolean(IS_TRAILER) ?: false
    }

    /**
     * Unlike showProgress, this leaves the cache untouched and acts only if the view already
     * exists.
     */
    fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        progressBar?.fadeIn()
    }

    fun hideLoading() {
        // Also leaves the cache untouched, so a recreated view follows the last showProgress or
        // hideProgress call.
        progressBar?.fadeOut()
    }

    /**
     * THEME_RES, VIDEO_ID, IS_TRAILER and DEVICE_LIMIT are argument keys. CONCURRENT_VIEW is the
     * fragment result request key, and ACTION_KEY holds one of the ACTION_ or MANAGE_DEVICES_
     * values.
     */
    companion object {
        const val TAG = "OttDialog"
        const val TAG_MANAGE_DEVICES = "ManageDevicesDialog"
        const val THEME_RES = "theme_res"
        const val VIDEO_ID = "video_id"
        const val IS_TRAILER = "is_trailer"

        const val CONCURRENT_VIEW = "concurrent_view"
        const val ACTION_KEY = "concurrent_action_key"
        const val ACTION_TRY_AGAIN = "action_try_again"
        const val ACTION_MANAGE_DEVICES = "action_manage_devices"
        const val ACTION_CANCEL = "action_cancel"

        const val MANAGE_DEVICES_SIGN_OUT = "manage_devices_signed_out"
        const val MANAGE_DEVICES_CANCEL = "manage_devices_cancel"

        const val SOURCE_TAG = "source_tag"
        const val DEVICE_LIMIT = "device_count"

        const val DIALOG_WIDTH_DP = 400f

        fun newInstance(
                @StringRes titleRes: Int? = null,
                @StringRes messageRes: Int? = null,
                @StyleRes styleRes: Int? = null,
                screen: Screen? = null
        ): OttDialog {
            // A missing resource id becomes "", which onViewCreated hides.
            val titleString = titleRes?.let { VHXApplication.getString(it) } ?: ""
            val messageString = messageRes?.let { VHXApplication.getString(it) } ?: ""

            return newInstance(titleString, messageString, styleRes, screen)
        }

        fun newInstanceForPreOrderDialog(
            title: Int? = null,
            message: String? = null,
            @StyleRes theme: Int? = null,
            screen: Screen? = null
        ): OttDialog {
            val titleString = title?.let { VHXApplication.getString(it) } ?: ""
            val messageString = message ?: ""

            return newInstance(titleString, messageString, theme, screen)
        }

        fun newInstance(title: String, message: String, @StyleRes styleRes: Int? = null, screen: Screen? = null): OttDialog {
            return OttDialog().apply {
                setTitle(title)
                setMessage(message)
                // The style is only stored in arguments, so it takes effect on TV alone.
                styleRes?.let { setTheme(it) }
                screen?.let { setScreen(it) }
            }
        }

        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            return OttDialog().apply {

                // Replaces the arguments wholesale. The device count is added only when non-null,
                // so readers need a default.
                arguments = bundleOf(VIDEO_ID to videoId, IS_TRAILER to isTrailer).apply {
                    deviceCount?.also { putInt(DEVICE_LIMIT, it) }
                }

                setTitle(R.string.general_prompt_too_many_devices_text)
                setScreen(Screen.CONCURRENT_LIMIT)

                // listen for our action via fragment result api
                // Try Again = primary, Manage Devices = secondary
                setPrimaryButton(R.string.general_try_again_button) {
                    sendConcurrentViewAction(ACTION_TRY_AGAIN)
                }
                setSecondaryButton(R.string.general_manage_devices_button) {
                    sendConcurrentViewAction(ACTION_MANAGE_DEVICES)
                }

                // Sets the same strings again after setupButtons has filled the buttons.
                onViewCreatedListener = { view ->
                    view.findViewById<TextView>(R.id.primaryButton)?.apply {
                        text = getString(R.string.general_try_again_button)
                    }

                    view.findViewById<TextView>(R.id.secondaryButton)?.apply {
                        text = getString(R.string.general_manage_devices_button)
                    }
                }
            }
        }

        fun newInstanceForManageDevicesDialog(): OttDialog {
            return OttDialog().apply {

                setTitle(R.string.general_prompt_manage_devices_title_text)
                setMessage(R.string.general_prompt_manage_devices_message_text)
                // Passing false keeps the dialog open after confirming, so it must be dismissed
                // elsewhere; the cancel button still dismisses.
                setPrimaryButton(R.string.general_confirm_button, false) {
                    sendConcurrentViewAction(MANAGE_DEVICES_SIGN_OUT)
                }
                setSecondaryButton(R.string.general_cancel_button) {
                    sendConcurrentViewAction(MANAGE_DEVICES_CANCEL)
                }

                // Back or outside-touch cancels send the same result as the cancel button. Button
                // clicks call dismiss rather than cancel, so they do not send it twice.
                onCancelListener = {
                    sendConcurrentViewAction(MANAGE_DEVICES_CANCEL)
                }

                onViewCreatedListener = {
                    it.findViewById<TextView>(R.id.primaryButton)?.apply {
                        // Overrides any coloring from setupButtons; setPadding(20) sets 20 pixels
                        // on all four sides.
                        setTextColor(VHXApplication.getColor(R.color.error_color))
                        setPadding(20)
                    }
                }
            }
        }

        /**
         * Declared inside the companion so the factories' apply blocks can call it.
         * Fragment.setFragmentResult delivers the bundle to the listener registered for
         * CONCURRENT_VIEW on the parent fragment manager.
         */
        internal fun OttDialog.sendConcurrentViewAction(action: String) {
            setFragmentResult(
                CONCURRENT_VIEW,
                bundleOf(ACTION_KEY to action)
            )
        }
    }
}
