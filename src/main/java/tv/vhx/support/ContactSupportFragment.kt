/*
 * Shows a support contact form that collects a name, email, issue category and details, checks
 * each field as the user types, and files a Zendesk support request once every check passes. When
 * the user is logged in, the name and email come from stored preferences and the email field is
 * locked. Text-change streams are subscribed in onResume and cleared in onPause, and a combined
 * stream dims the send button while any field fails a silent check. Field texts and the chosen
 * category value, kept in the issue field's tag, are saved across recreation and put back in
 * onViewStateRestored.
 */
package tv.vhx.support

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.valrebex.player.core.CodecHelper
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.FragmentContactSupportBinding
import tv.vhx.dialog.showIssuesPicker
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.ui.theme.ThemeManager
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportFragment : Fragment() {

    companion object {
        private const val KEY_NAME = "key_name"
        private const val KEY_EMAIL = "key_email"
        private const val KEY_ISSUE_VALUE = "key_issue_value"
        private const val KEY_ISSUE = "key_issue"
        private const val KEY_DETAILS = "key_details"
        private const val PLATFORM_NAME = "Android"
        /**
         * Details shorter than this many characters fail. For example, 29 characters keeps the
         * send button dimmed and shows the details error, while 30 passes.
         */
        private const val DETAILS_MIN_LENGTH = 30
    }

    // View Binding
    private var _binding: FragmentContactSupportBinding? = null
    /**
     * Non-null accessor that is valid only between onCreateView and onDestroyView. Callbacks that
     * may arrive after the view is gone use _binding directly, as onError does.
     */
    private val binding get() = _binding!!

    /**
     * Holds the text-change subscriptions made in onResume. clear in onPause disposes them but
     * keeps the container usable, so the next onResume can add fresh ones.
     */
    private val disposables = CompositeDisposable()

    /**
     * Labels shown in the picker. Their order must match issueValues, because a position in one
     * list is used as the position in the other.
     */
    private val issues: Array<String> by lazy {
        arrayOf(
            getString(R.string.settings_contact_support_playback_issue_text),
            getString(R.string.settings_contact_support_account_issue_text),
            getString(R.string.settings_contact_support_subscription_management_text),
            getString(R.string.settings_contact_support_content_specific_text),
            getString(R.string.settings_contact_support_payment_issues_text),
            getString(R.string.settings_contact_support_offline_downloads_text),
            getString(R.string.settings_contact_support_subtitles_text),
            getString(R.string.settings_contact_support_data_request_text),
            getString(R.string.settings_contact_support_other_text)
        )
    }

    /**
     * Category values sent with the request. The label at index i maps to the value at index i, so
     * both arrays need the same length and order.
     */
    private val issueValues: Array<String> by lazy { resources.getStringArray(R.array.vimeo_zendesk_issue_category_values) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentContactSupportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (VHXApplication.preferences.isLoggedIn) {
            binding.nameField.setText(VHXApplication.preferences.userName)
            binding.emailField.setText(VHXApplication.preferences.userEmail)

            /* Make email field non-editable */
            binding.emailField.isEnabled = false
            // A disabled field would otherwise use the default disabled styling, so its text is
            // recolored with the theme's secondary text color.
            binding.emailField.setTextColor(
                ThemeManager.getAttributeColor(
                    binding.emailField.context,
                    R.attr.secondaryTextColor
                )
            )
        }

        binding.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // The pick callback stores the category value in the tag before setting the label text.
        // That way, the issue text listener's validateIssue already sees a matching tag when the
        // text changes.
        binding.issueClickArea.setOnClickListener {
            showIssuesPicker(issues, { index -> val option = issues[index]
                binding.issueField.tag = issueValues[issues.indexOf(option)]
                binding.issueField.setText(option)
            }, {
                // If the picker closes with nothing chosen, the field shows the placeholder, which
                // is not among issues. The explicit call passes false as showError, so it only
                // computes a result, and any visible error comes from the text listener reacting
                // to setText.
                if (binding.issueField.text.isNullOrEmpty()) {
                    binding.issueField.setText(R.string.settings_contact_support_issue_field_initial_placeholder)
                    validateIssue(false)
                }
            })
        }

        binding.sendButton.setTextColor(ThemeManager.getTextColor(VHXApplication.getColor(Branded.focusColor)))
        // Runs every check with errors shown. Because && stops at the first failing field, only
        // that field gets its error and focus.
        binding.sendButton.setOnClickListener {
            if (validateFields()) {
                sendRequest()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        AnalyticsClient.sendScreenEvent(Screen.CONTACT_FORM)

        /* Listen for changes in input fields */
        val nameObservable = binding.nameField.afterTextChangeEvents()
        // skipInitialValue keeps errors from appearing on every resume before the user has typed
        // anything.
        nameObservable.skipInitialValue().subscribe(
            {
                validateName()
            },
            { it.printStackTrace() })
            .also { disposables.add(it) }

        val emailObservable = binding.emailField.afterTextChangeEvents()
        emailObservable.skipInitialValue().subscribe(
            {
                validateEmail()
            },
            { it.printStackTrace() })
            .also { disposables.add(it) }

        val issueObservable = binding.issueField.afterTextChangeEvents()
        issueObservable.skipInitialValue().subscribe(
            {
                validateIssue()
            },
            { it.printStackTrace() })
            .also { disposables.add(it) }

        val detailsObservable = binding.detailsField.afterTextChangeEvents()
        detailsObservable.skipInitialValue().filter {
            it != null
        }.subscribe(
            {
                validateDetails()
            },
            { it.printStackTrace() })
            .also { disposables.add(it) }

        // These four observables do not skip their initial value, so each emits on subscription
        // and the button alpha is set right away. The check runs with showError false, so it never
        // shows errors or moves focus.
        Observable.combineLatest(
            nameObservable,
            emailObservable,
            issueObservable,
            detailsObservable,
            { _, _, _, _ -> validateFields(false)}
        ).subscribeBy(
                onError = { throwable ->
                    throwable.printStackTrace()
                },
                onNext = { isValid ->
                    if (isValid) {
                        // Alpha is only a visual hint. The button stays clickable, and its click
                        // handler revalidates with errors shown.
                        binding.sendButton.alpha = 1f
                    } else {
                        binding.sendButton.alpha = 0.6f
                    }
                }
            ).addTo(disposables)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated and before onResume subscribes the listeners. Saved values
        // therefore overwrite the prefilled name and email without triggering validation, and the
        // tag is restored only if a category had been picked.
        if (savedInstanceState != null) {
            binding.nameField.setText(savedInstanceState.getString(KEY_NAME))
            binding.emailField.setText(savedInstanceState.getString(KEY_EMAIL))
            if (savedInstanceState.containsKey(KEY_ISSUE_VALUE))
                binding.issueField.tag = savedInstanceState.getString(KEY_ISSUE_VALUE)
            binding.issueField.setText(savedInstanceState.getString(KEY_ISSUE))
            binding.detailsField.setText(savedInstanceState.getString(KEY_DETAILS))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_NAME, "${binding.nameField.text}")
        outState.putString(KEY_EMAIL, "${binding.emailField.text}")
        outState.putString(KEY_ISSUE, "${binding.issueField.text}")
        // The tag is saved only when a category was chosen, which matches the containsKey check on
        // restore.
        binding.issueField?.getTag()?.let { outState.putString(KEY_ISSUE_VALUE, it.toString()) }
        outState.putString(KEY_DETAILS, binding.detailsField.text.toString())
    }

    override fun onPause() {
        super.onPause()
        // Disposing here stops validation from running while the fragment is not resumed.
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding so the fragment does not hold the destroyed view hierarchy.
        _binding = null
    }

    /**
     * Joins the inferred playback parameters into one string separated by " | ", such as "model=…
     * | max_height=1080 | max_width=1920 | …".
     */
    private fun getDeviceDiagnostics(): String {
        val deviceInfo = CodecHelper.inferDeliveryParams()
        return deviceInfo.run {
            listOf(
                "model=$model",
                "max_height=$maxHeight",
                "max_width=$maxWidth",
                "codecs=$codecs",
                "max_fps=$maxFps",
                "os_version=$osVersion"
            ).joinToString(" | ")
        }
    }

    private fun sendRequest() {
        val name = "${binding.nameField.text}"
        val email = "${binding.emailField.text}"
        // Hands the entered name and email to ZendeskActivity's identity helper before the request
        // is built and sent.
        ZendeskActivity.ZendeskIdentity(name, email).setOnZendesk()

        // If no provider is available, nothing is sent, the loading view stays hidden and no
        // message is shown.
        val provider = Support.INSTANCE.provider()?.requestProvider()
        val request = CreateRequest().apply {
            // Requests made against the QA server get a "[TEST] " subject prefix.
            val subjectPrefix = if (VHXApplication.isUsingQaServer) "[TEST] " else ""
            val subjectTemplate = getString(R.string.settings_contact_support_subject_text)
            // The template receives the platform name, app version and entered name, in that
            // order.
            subject = subjectPrefix +
                    subjectTemplate.format(PLATFORM_NAME, Branded.ottVersion, name)
            description = binding.detailsField.text.trim().toString()

            // Falls back to Branded.appName when the appName string resource is empty.
            val instance = getString(R.string.appName).ifEmpty { Branded.appName }

            // The issue category comes from the tag, which validateIssue has required to be one of
            // issueValues before sendRequest can run.
            customFields = listOf(
                CustomField(360016862014L, binding.issueField?.tag?.toString()), /* issue category */
                CustomField(360016861634L, instance), /* app name */
                CustomField(360018110293L, Branded.siteId), /* site id */
                CustomField(360017104353L, "customer_android_app"), /* product area */
                CustomField(360019303873L, VHXApplication.preferences.isLoggedIn), /* logged in */
                CustomField(360021407693L, Branded.ottVersion), /* app version */
                CustomField(360021407994L, "${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"), /* device model */
                CustomField(360021408014L, "Android ${Build.VERSION.RELEASE}"), /* os version */
                CustomField(19177181284371L, getDeviceDiagnostics()) /* device diagnostics */
            )
            tags = listOf("site_${Branded.siteId}")
        }

        request.apply {
            if (provider != null) {
                provider.createRequest(this, object : ZendeskCallback<Request>() {
                    override fun onSuccess(request: Request?) {
                        // Does nothing if the activity is gone or finishing. Otherwise it closes a
                        // ZendeskActivity outright, or goes back in any other host, and then
                        // confirms with a toast.
                        activity?.takeIf { !it.isFinishing }?.let {
                            if (it is ZendeskActivity) it.finish() else it.onBackPressed()
                            VHXApplication.showToast(R.string.settings_contact_support_request_sent_text)
                        }
                    }

                    override fun onError(error: ErrorResponse?) {
                        // Uses _binding because the view may already be destroyed when the
                        // callback arrives. The loading view is hidden only here, since success
                        // leaves the screen.
                        _binding?.loadingView?.visibility = View.GONE
                        // Picks a connectivity message when the device has no network and a
                        // generic error otherwise.
                        if (ConnectivityHelper.hasNetworkAccess) {
                            VHXApplication.showToast(R.string.item_details_generic_title_error)
                        } else {
                            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                    }
                })
                // Shown only after createRequest has been started with a provider.
                binding.loadingView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fails on empty or whitespace-only names.
     */
    private fun validateName(showError: Boolean = true): Boolean {
        return validateField(
            binding.nameLayout,
            isValid = { !binding.nameField.text.isNullOrBlank() },
            showError,
            R.string.settings_contact_support_name_field_error
        )
    }

    /**
     * Uses Android's built-in email address pattern.
     */
    private fun validateEmail(showError: Boolean = true): Boolean {
        return validateField(
            binding.emailLayout,
            isValid = { Patterns.EMAIL_ADDRESS.matcher(it).matches() },
            showError,
            R.string.general_invalid_email_error
        )
    }

    /**
     * Both the label must be a known issue and the tag a known value, so the placeholder text
     * fails. Passing false for showKeyBoard means this check never grabs focus or opens the
     * keyboard.
     */
    private fun validateIssue(showError: Boolean = true): Boolean {
        return validateField(
            binding.issueLayout,
            isValid = {
                issues.contains(it) && issueValues.asList()
                    .contains(binding.issueField?.tag)
            },
            showError,
            R.string.settings_contact_support_issue_field_initial_placeholder,
            false
        )
    }

    /**
     * Reads the layout's EditText text through a string template, which gives "null" when there is
     * no EditText. With showError set, a failure sets the message and may focus the field and
     * request the soft keyboard, while a pass clears the error by assigning null.
     */
    private fun validateField(
        layout: TextInputLayout,
        isValid: (String) -> Boolean,
        showError: Boolean,
        errorMsg: Int,
        showKeyBoard: Boolean = true
    ): Boolean {
        val fieldIsValid = isValid("${layout.editText?.text}")
        if (showError) {
            var error: CharSequence? = null
            if (!fieldIsValid) {
                layout.editText?.apply {
                    if (!hasFocus() && showKeyBoard) {
                        requestFocus()
                        (layout.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(
                            InputMethodManager.SHOW_IMPLICIT, 0
                        )
                    }
                }
                error = getString(errorMsg)
            }
            layout.error = error
        }
        return fieldIsValid
    }

    /**
     * Counts raw length, so whitespace counts toward the minimum even though the sent description
     * is trimmed. The label serves as the error display: it switches to the error color and text
     * on failure, but only while a context is attached, and returns to the secondary color when
     * valid.
     */
    private fun validateDetails(showError: Boolean = true): Boolean {
        val isValid = binding.detailsField.text.length >= DETAILS_MIN_LENGTH

        if (showError) {
            if (!isValid) {
                context?.let { context ->
                    binding.detailsLabel.setTextColor(
                        ContextCompat.getColor(
                            binding.detailsLabel.context,
                            R.color.error_color
                        )
                    )
                    binding.detailsLabel.text =
                        getString(R.string.settings_contact_support_details_field_error)

                    if (!binding.detailsField.hasFocus()) {
                        binding.detailsField.requestFocus()
                        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(
                            InputMethodManager.SHOW_IMPLICIT, 0
                        )
                    }
                }
            } else {
                binding.detailsLabel.setTextColor(
                    ThemeManager.getAttributeColor(
                        binding.detailsLabel.context,
                        R.attr.secondaryTextColor
                    )
                )
                binding.detailsLabel.text =
                    getString(R.string.settings_contact_support_details_field_text)
            }
        }
        return isValid
    }

    /**
     * Checks fields top to bottom and stops at the first failure, so with showError set, only the
     * earliest invalid field gets its error and focus.
     */
    private fun validateFields(showError: Boolean = true): Boolean {
        return validateName(showError)
                && validateEmail(showError)
                && validateIssue(showError)
                && validateDetails(showError)
    }
}
