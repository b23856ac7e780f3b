/*
 * Builds and shows the app's alert and confirmation dialogs as extension functions on Fragment,
 * Context, FragmentActivity and FragmentManager. Most entries either go through one of the two
 * showDialogIfNotFinishing helpers or build an OttDialog and show it directly on a fragment
 * manager. The helpers build the dialog at once but post the show call to
 * VHXApplication.uiHandler, and they abort with a logged exception when there is no context or the
 * Activity is finishing. Several TV flows report the user's choice through setFragmentResult under
 * the "concurrent_view" key instead of callbacks, so listeners on that key decide what happens
 * next.
 */
package tv.vhx.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaCodec
import android.net.Uri
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.controllers.UserController
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.getStackTag
import tv.vhx.extension.removeHttp
import tv.vhx.extension.showKeyboard
import tv.vhx.extension.toHtml
import tv.vhx.tv.home.OttDialog
import tv.vhx.ui.subscription.stepviews.signup.SignUpFailedDialog
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DateUtils
import tv.vhx.util.Device

/**
 * Context-based variant that builds a plain AlertDialog. The builder is configured synchronously
 * by buildBlock, and only builder.show() is deferred to the UI handler. It returns whatever the
 * post call returns, or Unit when creation is aborted because the receiver is null or is an
 * Activity that is finishing.
 */
private fun Context?.showDialogIfNotFinishing(@StyleRes styleRes: Int? = null, buildBlock: ((AlertDialog.Builder) -> Unit)): Any {
    val context = this

    if (context != null && !(context is Activity && context.isFinishing)) {
        // A caller-supplied style wins. With no style, R.style.ThemedDialog is used, so every
        // dialog from this helper is themed.
        val builder = styleRes?.let {
            AlertDialog.Builder(context, styleRes)
        } ?: AlertDialog.Builder(context, R.style.ThemedDialog)
        buildBlock(builder)

        return VHXApplication.uiHandler.post {
            builder.show()
        }

    } else {
        AnalyticsClient.logException(Exception("Aborting Dialog creation. Activity is finishing."))
        return Unit
    }
}

/**
 * Fragment variant that builds an OttDialog and shows it on the fragment's childFragmentManager
 * under the context's stack tag. The same finishing check as the Context variant applies, and the
 * return value follows the same rules.
 */
fun Fragment.showDialogIfNotFinishing(@StyleRes styleRes: Int? = null, buildBlock: ((OttDialog) -> Unit)): Any {
    val context = this.context

    if (context != null && !(context is Activity && context.isFinishing)) {
        val dialog = styleRes?.let {
            OttDialog.newInstance(styleRes = styleRes)
        } ?: OttDialog.newInstance()
        buildBlock(dialog)

        return VHXApplication.uiHandler.post {
            // The show happens on a later handler turn, when the fragment's state may have
            // changed. Any exception thrown by show is logged to analytics rather than propagating
            // out of the posted block.
            runCatching {
                dialog.show(childFragmentManager, context.getStackTag())
            }.onFailure {
                AnalyticsClient.logException(it)
            }
        }

    } else {
        AnalyticsClient.logException(Exception("Aborting Dialog creation. Activity is finishing."))
        return Unit
    }
}

//region Errors
fun Fragment.showTvodUnavailableError() {
    // Shows a message with a single OK button and no callback.
    showDialogIfNotFinishing { dialog ->
        dialog.setMessage(R.string.error_tvod_unavailable_message)
        dialog.setPrimaryButton(R.string.general_ok_button)
    }
}
/**
 * Returns the dialog without showing it, so the caller must show it. Branded.appName is inserted
 * into the description string.
 */
fun getHowToWatchDialog(): OttDialog {
    val title = VHXApplication.getString(R.string.general_how_to_watch_text)
    val description = VHXApplication.context.getString(R.string.general_how_to_watch_description_text, Branded.appName)

    return OttDialog.newInstance(title, description)
        .setPrimaryButton(R.string.general_ok_button)
}

fun getHowToUpgradeDialog(): OttDialog {
    val title = VHXApplication.getString(R.string.product_purchase_how_to_watch_title_text)
    // The two strings are joined with one space between them to form a single description.
    val description = String.format(
        "%s %s",
        VHXApplication.getString(R.string.product_purchase_how_to_watch_content_unavailable_message_text),
        VHXApplication.getString(R.string.product_purchase_how_to_watch_upgrade_message_text)
    )

    return OttDialog.newInstance(title, description)
        .setPrimaryButton(R.string.general_ok_button)
}

/**
 * Skips the finishing check and shows immediately on parentFragmentManager. Restore calls
 * restoreAction, and Cancel calls onCancel, which defaults to a no-op.
 */
fun Fragment.showRestoreMessage(message: String, restoreAction: () -> Unit, onCancel: () -> Unit = { }) {
    OttDialog().setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
        .setMessage(message)
        .setPrimaryButton(R.string.subscription_restore_button) { restoreAction() }
        .setSecondaryButton(R.string.general_cancel_button, onCancel).show(parentFragmentManager)
}

fun Fragment.showRestartRequiredMessage(
        @StringRes message: Int = R.string.qa_settings_restart_dialog_message_text,
        okPressed: () -> Unit = { },
        cancelPressed: () -> Unit = { }) {

    // The OK button calls okPressed. Backing out and pressing Cancel both end in cancelPressed.
    showDialogIfNotFinishing { dialog ->
        dialog.setMessage(message)
        dialog.setPrimaryButton(R.string.general_ok_button) {
            okPressed()
        }
        dialog.setSecondaryButton(R.string.general_cancel_button, null)
        // The cancel listener covers back or outside-touch cancellation, which no button press
        // reports.
        dialog.setOnCancelListener {
            cancelPressed()
        }
        dialog.setSecondaryButton(R.string.general_cancel_button) {
            cancelPressed()
        }
    }
}

fun Fragment.showStoreUnavailableError(onDismiss: ((DialogInterface?) -> Unit)? = null) {

    // The message differs by install source, with one text for Amazon installs and another for all
    // other installs.
    val message = if (VHXApplication.wasInstalledFromAmazon) {
        R.string.general_errors_store_unavailable_title_error_amazon
    } else {
        R.string.general_errors_store_unavailable_title_error_google
    }

    showDialogIfNotFinishing { dialog ->
        dialog.setMessage(message)
        // onDismiss may be null, and it is forwarded unchanged to the dialog.
        dialog.setOnDismissListener(onDismiss)

        // On TV only an OK button is offered. Elsewhere a primary button opens Branded.helpUrl in
        // a browser via ACTION_VIEW. If the fragment has no context at that moment, the non-TV
        // dialog gets no buttons at all.
        if (Device.isTv()) {
            dialog.setSecondaryButton(R.string.general_ok_button)
        } else {
            context?.let { context ->

                val buttonText = VHXApplication.context.getString(
                        R.string.subscription_plans_help_notice_text,
                        context.getString(R.string.general_contact_support_text)
                )

                dialog.setPrimaryButton(buttonText) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Branded.helpUrl)))
                }
                dialog.setSecondaryButton(R.string.general_cancel_button, null)
            }
        }
    }
}

fun Fragment.showIssuesPicker(
        items: Array<String>,
        itemsSelected: (Int) -> Unit,
        onCancel: () -> Unit) {

    // Uses the private Context variant, so this is an AlertDialog list, not an OttDialog. If the
    // fragment has no context, nothing is shown and no callback runs.
    context?.showDialogIfNotFinishing {
        it.setTitle(getString(R.string.settings_contact_support_issue_field_initial_placeholder))
        // which is the zero-based index into items. For example, tapping the third entry calls
        // itemsSelected(2).
        it.setItems(items) { _, which ->
            itemsSelected(which)
        }
        // Only cancellation (back or outside touch) reaches onCancel. Picking an item reports
        // through itemsSelected instead.
        it.setOnCancelListener {
            onCancel()
        }
    }
}

fun Fragment.showPromptToCancelMagicLink(action: () -> Unit) {
    // The leave button runs action. Cancel has a null handler, so it only closes the dialog.
    showDialogIfNotFinishing { dialog ->
        dialog.setTitle(R.string.subscription_sign_in_dialog_leave_title_text)
                .setMessage(R.string.subscription_sign_in_dialog_leave_message_text)
                .setPrimaryButton(R.string.subscription_sign_in_dialog_leave_button) {
                    action()
                }
                .setSecondaryButton(R.string.general_cancel_button, null)
    }
}

fun Fragment.showMagicLinkError(onResendEmail: () -> Unit, onCancel: () -> Unit) {
    // Nothing is shown, and neither callback runs, when the fragment is not added.
    if (isAdded) {
        showDialogIfNotFinishing { dialog ->
            dialog.setMessage(VHXApplication.getString(R.string.general_no_connection_error))
            // Not cancelable, so the dialog can only be left through Resend email or Cancel, and
            // one of the two callbacks always runs.
            dialog.setCancelable(false)
            dialog.setPrimaryButton(
                    R.string.subscription_sign_in_magic_link_resend_email_button
            ) { onResendEmail() }
            dialog.setSecondaryButton(R.string.general_cancel_button) { onCancel() }
        }
    }
}

fun Fragment.showFileNotFoundError(onPositiveButton: () -> Unit, onNegativeButton: () -> Unit) {
    // Not cancelable, so exactly one of onPositiveButton or onNegativeButton runs when the user
    // answers.
    showDialogIfNotFinishing {
        it.setMessage(R.string.video_player_dialog_offline_file_not_found_error)
        it.setCancelable(false)
        it.setPrimaryButton(R.string.general_ok_button) { onPositiveButton() }
        it.setSecondaryButton(R.string.general_cancel_button) { onNegativeButton() }
    }
}

fun Fragment.showUnsupportedDrmError() {
    // Fixed title and message for insufficient DRM output protection, with a single OK button.
    showDialogIfNotFinishing {
        it.setTitle(R.string.video_player_drm_error_insufficient_protection_title_text)
        it.setMessage(R.string.video_player_drm_error_insufficient_protection_description_text)
        it.setPrimaryButton(R.string.general_ok_button)
    }
}

fun Fragment.showNoSubscriptionFoundError() {
    // Picks the restore-failed text by install source, as showStoreUnavailableError does.
    val message = if (VHXApplication.wasInstalledFromAmazon) {
        R.string.subscription_restore_failed_message_error_amazon
    } else {
        R.string.subscription_restore_failed_message_error_google
    }

    showShortMessage(message, parentFragmentManager)
}

/**
 * Uses the generic no-connection text, shown through the same TV-dialog-or-toast path.
 */
fun Fragment.showCustomerFetchError() {
    showShortMessage(R.string.general_no_connection_error, parentFragmentManager)
}

/**
 * On TV an OttDialog with an OK button is shown on the given manager. On other devices a toast is
 * shown instead. onDismiss is wired only on the TV path, so on phones it is never called.
 */
private fun showShortMessage(@StringRes message: Int, fragmentManager: FragmentManager, onDismiss: () -> Unit = { }) {
    if (Device.isTv()) {
        OttDialog()
                .setMessage(message)
                .setSecondaryButton(R.string.general_ok_button)
                .setOnDismissListener { onDismiss() }
                .show(fragmentManager)
    } else {
        VHXApplication.showToast(message)
    }
}

fun Fragment.showCryptoError(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit) {
    showDialogIfNotFinishing {
        // The insufficient-output-protection code gets the same texts as showUnsupportedDrmError.
        // Every other code gets the unknown-error texts, with the code in the description.
        when (cryptoException.errorCode) {
            MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION -> {
                it.setTitle(R.string.video_player_drm_error_insufficient_protection_title_text)
                it.setMessage(R.string.video_player_drm_error_insufficient_protection_description_text)
            }
            else -> {
                it.setTitle(R.string.video_player_drm_unknown_error_title_text)
                // Negative error codes are shown as 0. For example, errorCode -3 gives max(0, -3)
                // = 0, while 7 is shown as 7.
                it.setMessage(getString(R.string.video_player_drm_unknown_error_description_text, Math.max(0, cryptoException.errorCode)))
            }

        }

        it.setPrimaryButton(R.string.general_ok_button)
        // onDismiss runs however the dialog closes, including after OK.
        it.setOnDismissListener { onDismiss() }
    }
}

/**
 * Returns an unshown dialog whose OK is a secondary button. The listener defaults to a no-op.
 */
fun getSubscriptionExpiredDialog(onDismissListener: (DialogInterface?) -> Unit = { }) =
        OttDialog().setMessage(R.string.general_renew_message_text_sign_in_only)
                .setSecondaryButton(R.string.general_ok_button)
                .setOnDismissListener(onDismissListener)

//endregion

//region Settings
fun Fragment.openSignOutDialog(onPositiveButton: () -> Unit) {
    // Only OK runs onPositiveButton. Cancel just closes the dialog.
    showDialogIfNotFinishing { dialog ->
        dialog.setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
        dialog.setMessage(R.string.settings_dialog_sign_out_confirmation_message_text)

        dialog.setPrimaryButton(R.string.general_ok_button) { onPositiveButton() }
        dialog.setSecondaryButton(R.string.general_cancel_button)
    }
}

fun Fragment.showTvSignOutDialog(onLogout: () -> Unit) {
    // Shown directly on parentFragmentManager. The sign-out button calls onLogout, and Cancel only
    // closes.
    OttDialog.newInstance(messageRes = R.string.settings_dialog_sign_out_confirmation_title_text)
            .setPrimaryButton(R.string.settings_option_sign_out_text) { onLogout() }
            .setSecondaryButton(R.string.general_cancel_button)
            .show(parentFragmentManager)
}

/**
 * Only an OK button; nothing is reported back.
 */
fun Fragment.showTvAddToMyListDialog() {
    OttDialog.newInstance(messageRes = R.string.library_my_list_empty_state_message_text)
            .setPrimaryButton(R.string.general_ok_button)
            .show(parentFragmentManager)
}

/**
 * OK is the only way out with a callback. Dismissal by other means does not call action.
 */
fun Fragment.showTvAccountDeletedDialog(action: () -> Unit) {
    OttDialog.newInstance(titleRes = R.string.general_prompt_delete_account_title_text, messageRes = R.string.general_prompt_delete_account_message_text)
            .setPrimaryButton(R.string.general_ok_button) { action() }
            .show(parentFragmentManager)
}

fun Fragment.showTvSomethingWentWrongDialog() {
    // The Retry label is set without a click action, so pressing it does nothing beyond the
    // dialog's default button behaviour.
    OttDialog.newInstance(R.string.item_details_generic_title_error, R.string.item_details_generic_message_error)
            .setPrimaryButton(R.string.retry_view_button_label)
            .show(parentFragmentManager)
}

fun Fragment.showPreOrderContentNotAvailable(formattedReleaseDate: String?) {
    // A non-null date fills the scheduled-date message. A null date falls back to the unknown-date
    // text.
    val message = formattedReleaseDate?.let {
        getString(R.string.product_preorder_purchased_content_error_message_scheduled_date_text, formattedReleaseDate)
    } ?: getString(R.string.product_preorder_purchased_tv_availability_unknown_date_text)

    val title = getString(R.string.video_preorder_playback_failure_error_title_text)
    // Shown on childFragmentManager, not on the parent.
    OttDialog.newInstance(title, message)
            .setPrimaryButton(R.string.general_ok_button)
            .show(childFragmentManager)
}

fun Fragment.showLiveEventContentNotAvailable(releaseDate: Date?) {
    // With a date, the message is the scheduled text, a newline, then the formatted time. Without
    // one, the no-date text is used.
    val message = releaseDate?.let {
        getString(R.string.video_player_live_event_scheduled_text) + "\n" + DateUtils.getLiveEventScheduledFormattedTime(it)
    } ?: VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)

    OttDialog.newInstance()
            .setMessage(message)
            .setPrimaryButton(R.string.general_ok_button)
            .show(childFragmentManager)
}

fun Fragment.showNotificationDisabledMessage(onNegativeButton: () -> Unit) {
    // The getString calls below need an attached fragment, so a detached fragment returns here
    // without showing anything.
    if (context == null) {
        return
    }
    val title = getString(R.string.settings_dialog_push_notifications_disabled_notice_text)
    // The resource text is used as a format pattern and receives Branded.appName.
    val message = String.format(title, Branded.appName)

        showDialogIfNotFinishing(R.style.ThemedDialog) { dialog ->
        dialog.setMessage(message)

        // Back only closes the dialog. The settings button on the secondary slot is the one that
        // calls onNegativeButton.
        dialog.setPrimaryButton(R.string.general_back_button)
        dialog.setSecondaryButton(R.string.settings_dialog_push_notifications_disabled_settings_button) {
            onNegativeButton()
        }
    }
}

fun Fragment.showChangeThemeDialog(onPositiveButton: () -> Unit, onNegativeButton: () -> Unit) {
    // OK calls onPositiveButton. Cancel and back-cancel both call onNegativeButton, so exactly one
    // callback follows a choice other than plain dismissal.
    showDialogIfNotFinishing(R.style.ThemedDialog) { dialog ->
        dialog.setMessage(R.string.settings_change_theme_dialog_message_text_google)

        dialog.setPrimaryButton(R.string.general_ok_button) {
            onPositiveButton()
        }
        dialog.setOnCancelListener {
            onNegativeButton()
        }
        dialog.setSecondaryButton(R.string.general_cancel_button) {
            onNegativeButton()
        }
    }
}

fun Fragment.showDialogMessage(
        title: String,
        message: String,
        onPositiveButton: () -> Unit = { },
        onDismiss: () -> Unit = { }) {
    // OK calls onPositiveButton, and onDismiss then runs through the dismiss listener for every
    // way of closing.
    showDialogIfNotFinishing(R.style.ThemedDialog) { dialog ->
        dialog.setMessage(message)
        dialog.setTitle(title)
        dialog.setPrimaryButton(R.string.general_ok_button) {
            onPositiveButton()
        }
        dialog.setOnDismissListener {
            onDismiss()
        }
    }
}

fun Fragment.showChangeNameDialog(userName: String, setName: ((String) -> Unit)) {
    // Builds a plain AlertDialog directly, with no finishing check or posting. Nothing happens
    // when the fragment has no context.
    context?.let { context ->
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_edit_name, null)
        view.findViewById<EditText>(R.id.edit_text).apply {
            setText(userName)
            // Puts the cursor after the existing name. For example, for "Ann" the cursor lands at
            // index 3.
            setSelection(text.length)
            // The keyboard is requested 300 ms later, after the dialog has had time to appear.
            postDelayed({ showKeyboard() }, 300)
        }

        AlertDialog.Builder(context, R.style.ThemedDialog)
                .setTitle(R.string.settings_section_name_title_text)
                .setView(view)
                .setNegativeButton(R.string.general_cancel_button, null)
                .setPositiveButton(R.string.general_ok_button) { dialog, which ->
                    (dialog as? AlertDialog)?.findViewById<EditText>(R.id.edit_text)?.text?.toString()?.let(setName)
                }.show()
    }
}

fun Fragment.showQaListPreferencePicker(items: Array<String>, itemsSelected: (Int) -> Unit) {
    // A detached fragment returns without showing anything. This picker uses the default theme,
    // not ThemedDialog.
    val context = context ?: return

    AlertDialog.Builder(context)
            .setItems(items) { _, which ->
                itemsSelected(which)
            }.show()
}
//endregion

//region Downloads
fun Context.showRemoveDownloadDialog(onRemove: () -> Unit, onDismiss: () -> Unit = { }) {
    // Silently does nothing when this context cannot be resolved to a FragmentActivity, because a
    // FragmentManager is needed to show the OttDialog.
    val fragmentActivity = getAsActivity() as? FragmentActivity ?: return

    val dialog = OttDialog.newInstance(
            titleRes = R.string.library_offline_dialog_remove_offline_video_title_text,
            messageRes = R.string.library_offline_dialog_remove_offline_video_message_text)
    dialog.setPrimaryButton(R.string.general_remove_button) { onRemove() }
    dialog.setSecondaryButton(R.string.general_cancel_button, null)
    // onDismiss runs after Remove as well as after Cancel or back, so it is not a sign of
    // cancellation alone.
    dialog.setOnDismissListener { onDismiss() }

    dialog.show(fragmentActivity.supportFragmentManager, OttDialog.getStackTag())
}

fun Context.showSyncOverWifiDialog(onDismiss: () -> Unit) {
    // Unlike the helpers, this has no finishing check, but it does defer show to the UI handler.
    val builder = AlertDialog.Builder(this, R.style.ThemedDialog)
    builder.setTitle(R.string.library_offline_dialog_sync_over_wifi_title_text)
    builder.setMessage(R.string.library_offline_dialog_sync_over_wifi_message_text)
    // OK just dismisses, and the dismiss listener then calls onDismiss.
    builder.setPositiveButton(R.string.general_ok_button) { dialog, _ -> dialog.dismiss() }
    builder.setOnDismissListener { onDismiss() }

    VHXApplication.uiHandler.post {
        builder.show()
    }
}
//endregion

//region Login
fun FragmentManager.showTvConcurrentViewingDialog(deviceCount: Int): OttDialog {
    // The caller receives the shown dialog. The user's choice is not returned but published as a
    // fragment result under "concurrent_view".
    val dialog = OttDialog.newInstance(titleRes = R.string.general_prompt_too_many_devices_text, screen = Screen.CONCURRENT_LIMIT)
    // deviceCount fills the message. For example, 3 is inserted as the device count.
    dialog.setMessage(VHXApplication.context.getString(R.string.general_errors_maximum_devices_message_error, deviceCount))
    // Each way out maps to one action key: manage devices, try again, or cancel through back.
    dialog.setSecondaryButton(R.string.general_manage_devices_button) { dialog.setConcurrentViewActionResult("action_manage_devices") }
    dialog.setPrimaryButton(R.string.general_try_again_button) { dialog.setConcurrentViewActionResult("action_try_again") }
    dialog.setOnCancelListener { dialog.setConcurrentViewActionResult("action_cancel") }
    dialog.show(this, OttDialog.getStackTag())
    return dialog
}

fun FragmentActivity.showManageDevicesDialog() {
    // Shown on the activity's manager, tagged with the dialog's own stack tag.
    val dialog = OttDialog.newInstanceForManageDevicesDialog()
    dialog.show(supportFragmentManager, dialog.getStackTag())
}

fun FragmentManager.showTvManageDevicesDialog(): OttDialog {
    // Uses the destructive TV style. Cancel and back both publish "manage_devices_cancel", so
    // listeners see one key for either path.
    val dialog = OttDialog.newInstance(
            titleRes = R.string.general_prompt_manage_devices_title_text,
            messageRes = R.string.general_prompt_manage_devices_message_text,
            styleRes = R.style.TvThemedDialog_Destructive)
    dialog.setSecondaryButton(R.string.general_cancel_button) { dialog.setConcurrentViewActionResult("manage_devices_cancel") }
    dialog.setPrimaryButton(R.string.general_confirm_button) { dialog.setConcurrentViewActionResult("manage_devices_signed_out") }
    dialog.setOnCancelListener { dialog.setConcurrentViewActionResult("manage_devices_cancel") }
    dialog.show(this, OttDialog.getStackTag())
    return dialog
}

fun FragmentManager.showTvDeleteAccountDialog(action: () -> Unit): OttDialog {
    val title = VHXApplication.getString(R.string.settings_option_delete_account_message_tv_text)
    // Subscribers see the cancel-subscription text before the content text. Non-subscribers see
    // only the content text.
    val message = if (UserController.isSubscriber()) {
        (VHXApplication.getString(R.string.settings_option_delete_account_need_to_cancel_message_text_google) +
                " \n                |" + VHXApplication.getString(R.string.settings_option_delete_account_what_happens_to_content_message_text)).trimMargin()
    } else {
        VHXApplication.getString(R.string.settings_option_delete_account_what_happens_to_content_message_text)
    }

    val dialog = OttDialog.newInstance(title = title, message = message, styleRes = R.style.TvThemedDialog_Destructive)
    dialog.setSecondaryButton(R.string.general_cancel_button)
    // Focus starts on Cancel rather than on Confirm.
    dialog.setSecondaryButtonAsDefaultFocus()
    // Only Confirm calls action. Cancel and back only close the dialog.
    dialog.setPrimaryButton(R.string.general_confirm_button) { action() }
    dialog.show(this, OttDialog.getStackTag())
    return dialog
}

/**
 * Posts actionKey in a bundle under "concurrent_action_key" with request key "concurrent_view".
 * Whichever listener is registered for that key on the dialog's fragment manager receives it.
 */
private fun Fragment.setConcurrentViewActionResult(actionKey: String) {
    setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to actionKey))
}

fun Fragment.showGeoBlockedError(onDismiss: () -> Unit) {
    val title = getString(R.string.video_player_errors_geoblocked_title_error)
    val message = getString(R.string.video_player_errors_geoblocked_message_error)

    // onDismiss is set inside apply before the OK button, and runs on any close.
    OttDialog.newInstance(title, message).apply {
        setOnDismissListener { onDismiss() }
    }.setPrimaryButton(R.string.general_ok_button).show(childFragmentManager)
}

fun Fragment.showCouldNotLoadContentError(onDismiss: () -> Unit) {
    val title = getString(R.string.general_content_load_title_error)

    // Same pattern as the geo-block error, with only a title and an OK button.
    OttDialog.newInstance(title, "").apply {
        setOnDismissListener { onDismiss() }
    }.setPrimaryButton(R.string.general_ok_button).show(childFragmentManager)
}

fun Fragment.showGenericConnectionError(onDismiss: () -> Unit = { }) {
    // Routed through showShortMessage on childFragmentManager, so onDismiss is only called on TV.
    showShortMessage(R.string.general_errors_generic_check_connection_error, childFragmentManager, onDismiss)
}

fun Fragment.showRevokeOthersSuccessMessage(onDismiss: () -> Unit = { }) {
    // onDismiss follows every close, including OK.
    OttDialog.newInstance(R.string.general_prompt_logout_success_title_text, R.string.general_prompt_logout_success_message_text)
            .setPrimaryButton(R.string.general_ok_button)
            .setOnDismissListener { onDismiss() }
            .show(childFragmentManager)
}

fun Fragment.showInvalidLoginInputError(onDismiss: () -> Unit) {
    // OK sits on the secondary button and has no action of its own. onDismiss covers every close.
    OttDialog().apply {
        setTitle(R.string.registration_account_creation_title_error)
        setMessage(R.string.registration_invalid_name_or_email_text)
        setSecondaryButton(R.string.general_ok_button)
        setOnDismissListener {
            onDismiss()
        }
    }.show(this@showInvalidLoginInputError.parentFragmentManager)
}

fun Fragment.showInvalidEmailInputError() {
    // Single OK on the secondary button, with no callbacks.
    OttDialog().apply {
        setTitle(R.string.registration_account_creation_title_error)
        setMessage(R.string.registration_invalid_email_error)
        setSecondaryButton(R.string.general_ok_button)
    }.show(this@showInvalidEmailInputError.parentFragmentManager)
}

fun Fragment.showAuthenticationError(onResetPassword: () -> Unit, onDismiss: () -> Unit) {
    OttDialog().apply {
        setTitle(R.string.registration_account_creation_title_error)
        setMessage(R.string.registration_sign_in_message_error)
        // Reset password calls onResetPassword. Try again dismisses, which then reaches onDismiss
        // through the listener.
        setSecondaryButton(R.string.settings_option_reset_password_text) {
            onResetPassword()
        }
        setPrimaryButton(R.string.general_try_again_button) {
            this.dismiss()
        }
        setOnDismissListener {
            onDismiss()
        }
    }.show(this@showAuthenticationError.parentFragmentManager)
}

fun Fragment.showNewAccountError(onDismiss: () -> Unit, openSignIn: () -> Unit) {
    // TV gets an OttDialog with try-again and sign-in choices. Other devices show
    // SignUpFailedDialog, where neither callback is used.
    if (Device.isTv()) {
        OttDialog().apply {
            setTitle(R.string.registration_account_creation_title_error)
            setMessage(R.string.registration_account_creation_message_tv_error)
            setOnDismissListener {
                onDismiss()
            }
            setPrimaryButton(R.string.general_try_again_button) {
                // Dismissing triggers the dismiss listener above, so onDismiss also runs after Try
                // again.
                this.dismiss()
            }
            setSecondaryButton(R.string.subscription_sign_in_button) {
                openSignIn()
            }
        }.show(parentFragmentManager)

    } else {
        // Neither onDismiss nor openSignIn is passed along on this path.
        SignUpFailedDialog().show(parentFragmentManager)
    }
}

fun Fragment.showLegalDialog() {
    val title = getString(R.string.settings_terms_of_service_privacy_policy_dialog_title_tv_text)
    // The terms and privacy URLs are joined with a newline, and the whole string is passed through
    // removeHttp.
    OttDialog.newInstance(title, "${Branded.termsOfServiceUrl}\n${Branded.privacyPolicyUrl}".removeHttp(), screen = Screen.LEGAL_POLICIES_LINKS)
            .setPrimaryButton(R.string.general_ok_button)
            .show(parentFragmentManager)
}

fun Fragment.showSupportDialog() {
    val title = getString(R.string.settings_dialog_support_message_tv_text)
    // The help URL is passed through removeHttp and shown as the message.
    OttDialog.newInstance(title, Branded.helpUrl.removeHttp(), screen = Screen.HELP_CENTER)
            .setPrimaryButton(R.string.general_ok_button)
            .show(parentFragmentManager, true)
}

fun Fragment.showManageSubscriptionDialog(platform: String?) {
    // A null, web or API platform gets the web instructions. Any other platform value is inserted
    // into the platforms message with format.
    val message = when (platform) {
        null, SubscriptionPlatform.WEB.platform, SubscriptionPlatform.API.platform -> {
            getString(R.string.settings_manage_subscription_web_message_text)
        }
        else -> {
            getString(
                    R.string.settings_manage_subscription_platforms_message_text).format(platform)
        }
    }
    OttDialog.newInstance("", message, screen = Screen.SETTINGS_MANAGE_SUBSCRIPTION)
            .setPrimaryButton(R.string.general_ok_button)
            .show(childFragmentManager)
}

/**
 * The email is wrapped in bold tags before it is substituted into the resource string. toHtml then
 * turns those tags into styled text.
 */
fun Fragment.showCheckYourEmailMessage(email: String, onPositiveButton: () -> Unit) {
    val formattedEmail = "<b>$email</b>"
    OttDialog().apply {
        setTitle(R.string.registration_reset_password_success_title_text)
        setMessage(VHXApplication.res.getString(R.string.registration_reset_password_success_message_text, formattedEmail).toHtml())
        // onPositiveButton runs first, and the dialog is then dismissed explicitly.
        setPrimaryButton(R.string.general_ok_button) {
            onPositiveButton()
            this.dismiss()
        }
        setScreen(Screen.FORGOT_PASSWORD)
    }.show(childFragmentManager)
}

fun Fragment.showResetPasswordFailedError(onRetry: () -> Unit) {
    OttDialog().apply {
        setMessage(R.string.general_no_connection_error)
        // The dialog is dismissed before onRetry runs, so the retry starts with the dialog already
        // closed.
        setPrimaryButton(R.string.general_try_again_button) {
            this.dismiss()
            onRetry()
        }
    }.show(childFragmentManager)
}

/**
 * Both OK and the dismiss listener call execSignOut, so any way of closing the dialog leads to
 * sign-out.
 */
fun showForcedSignOutError(activity: FragmentActivity, execSignOut: () -> Unit) {
    OttDialog().apply {
        setTitle(VHXApplication.getString(R.string.general_prompt_logout_title_text))
        setMessage(VHXApplication.getString(R.string.general_errors_logout_message_tv_error))
        setOnDismissListener { execSignOut() }
        setPrimaryButton(R.string.general_ok_button) { execSignOut() }
    }.show(activity.supportFragmentManager)
}

fun Fragment.requestMicPermissionRetry(fragmentManager: FragmentManager, retry: () -> Unit) {
    // Shown on the supplied manager, not one taken from the receiver. Only Retry calls back.
    OttDialog.newInstance("", getString(R.string.search_dialog_record_audio_permission_denied_message_text))
            .setSecondaryButton(R.string.general_cancel_button)
            .setPrimaryButton(R.string.general_retry_button) { retry() }
            .show(fragmentManager)
}

fun Fragment.showMicPermissionDeniedMessage(fragmentManager: FragmentManager, openSettings: () -> Unit) {
    // Cancel only closes. The settings button calls openSettings.
    OttDialog.newInstance("", getString(R.string.search_dialog_record_audio_permission_denied_permanently_message_text))
            .setSecondaryButton(R.string.general_cancel_button)
            .setPrimaryButton(R.string.search_dialog_record_audio_permission_denied_permanently_settings_button) { openSettings() }
            .show(fragmentManager)
}

//endregion

//region Sign In / Sign Up
fun Fragment.showTransactionError(errorCodeText: String, onRetry: () -> Unit, onCancel: () -> Unit) {
    // Branded.helpUrl is substituted into the help notice, then located in the result so that
    // exact range can be made bold.
    val footerText = SpannableString(VHXApplication.context.getString(R.string.subscription_setting_things_up_help_notice_text, Branded.helpUrl))
    val start = footerText.indexOf(Branded.helpUrl)
    // The span covers start up to start plus the URL length. For example, a URL found at index 10
    // with length 20 is bold over 10 to 30.
    footerText.setSpan(StyleSpan(Typeface.BOLD), start, start + Branded.helpUrl.length, 0)

    OttDialog()
            .setTitle(R.string.subscription_setting_things_up_error_title_text)
            .setMessage(R.string.subscription_setting_things_up_error_message_text)
            .setFooterText(footerText)
            .setErrorCodeText(errorCodeText)
            .setSecondaryButton(R.string.general_try_again_button, onRetry)
            .setOnCancelListener { onCancel() }
            .show(parentFragmentManager)
}

fun Fragment.showActivationCodeError() {
    // With network access the message points to a connection issue; without it, it reports no
    // connection.
    val messageRes = if (ConnectivityHelper.hasNetworkAccess) {
        R.string.general_errors_connection_issue_message_error
    } else {
        R.string.general_no_connection_error
    }

    OttDialog.newInstance(messageRes = messageRes)
            .setSecondaryButton(R.string.general_ok_button)
            .show(parentFragmentManager)
}

fun Fragment.showEmailAlreadyRegisteredMessage(openSignIn: () -> Unit, retry: () -> Unit) {

    // Log in calls openSignIn and Try again calls retry. Dismissal by other means calls neither.
    OttDialog()
            .setMessage(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
            .setPrimaryButton(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button) { openSignIn() }
            .setSecondaryButton(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button) { retry() }
            .show(parentFragmentManager)
}

fun Fragment.showNewAccountNetworkError() {
    // The Try again button has no callback, so it only closes the dialog.
    OttDialog()
            .setMessage(R.string.general_no_connection_error)
            .setPrimaryButton(R.string.general_try_again_button)
            .show(parentFragmentManager)
}

fun FragmentActivity.showSessionEndedDialog(execSignOut: () -> Unit, learnMore: () -> Unit) {
    // Not cancelable, so the user must pick OK, which signs out, or Learn more.
    OttDialog.newInstance(R.string.general_prompt_logout_title_text, R.string.general_errors_logout_message_error).apply {
        setPrimaryButton(R.string.general_ok_button) { execSignOut() }
        setSecondaryButton(R.string.general_learn_more_text) { learnMore() }
        setCancelable(false)
    }.show(supportFragmentManager, this.getStackTag())
}

fun Fragment.showPasswordRecoveryDialog(openResetPassword: () -> Unit) {
    // Try again has no callback. Reset password calls openResetPassword. The dialog is tagged with
    // this fragment's stack tag.
    OttDialog.newInstance(R.string.registration_account_creation_title_error, R.string.registration_sign_in_message_error)
            .setPrimaryButton(R.string.general_try_again_button)
            .setSecondaryButton(R.string.settings_option_reset_password_text) { openResetPassword() }
            .show(parentFragmentManager, this.getStackTag())
}
//endregion

//region Comments
fun Fragment.openBlockDialog(username: String, onPositiveButton: () -> Unit) {
    // username is inserted into both the title and the message. Only Yes calls onPositiveButton.
    showDialogIfNotFinishing { dialog ->
        dialog.setTitle(VHXApplication.context.getString(R.string.item_details_comments_block_user_button, username))
        dialog.setMessage(VHXApplication.context.getString(R.string.item_details_comments_block_user_confirm_message, username))

        dialog.setPrimaryButton(R.string.general_yes_button) { onPositiveButton() }
        dialog.setSecondaryButton(R.string.general_cancel_button)
    }
}

fun Fragment.openUnblockDialog(username: String, onPositiveButton: () -> Unit) {
    // Mirrors openBlockDialog with the unblock strings. Only Yes calls onPositiveButton.
    showDialogIfNotFinishing { dialog ->
        dialog.setTitle(VHXApplication.context.getString(R.string.item_details_comments_unblock_user_button, username))
        dialog.setMessage(VHXApplication.context.getString(R.string.item_details_comments_unblock_user_confirm_message, username))

        dialog.setPrimaryButton(R.string.general_yes_button) { onPositiveButton() }
        dialog.setSecondaryButton(R.string.general_cancel_button)
    }
}
//endregion
