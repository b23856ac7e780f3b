/*
 * Base of the gate's steps, which all share one layout with a title, email and password fields, a
 * message line and one action button. Subclasses call super.onViewCreated first so the views are
 * found, then set their texts and the action. They share the activity's AuthViewModel and put
 * their subscriptions in disposables, which are cleared when the view is destroyed.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.gson.JsonParser
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText

/** One step of a gate: a title, the fields it needs, a message line and one action. */
abstract class StepFragment : Fragment(R.layout.fragment_step) {

    protected val authViewModel: AuthViewModel by activityViewModels()
    protected val disposables = CompositeDisposable()

    protected lateinit var title: TextView
    protected lateinit var email: LineEditText
    protected lateinit var password: LineEditText
    protected lateinit var message: TextView
    protected lateinit var action: IconDescriptionButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lateinit views are set here, so they must not be used before onViewCreated.
        title = view.findViewById(R.id.step_title)
        email = view.findViewById(R.id.step_email)
        password = view.findViewById(R.id.step_password)
        message = view.findViewById(R.id.step_message)
        action = view.findViewById(R.id.step_action)
    }

    protected fun hideFields() {
        email.isVisible = false
        password.isVisible = false
    }

    /**
     * Does nothing if the parent is not a GateFragment.
     */
    protected fun signedIn() {
        (parentFragment as? GateFragment)?.onSignedIn()
    }

    /** Shows the server's message for a refused call, or the connection error. */
    protected fun showError(error: Throwable) {
        // The error body is parsed as JSON and its message field is shown. A non-HTTP error, an
        // empty body or a body without that field falls back to the no-connection text.
        message.text = (error as? HttpException)?.response()?.errorBody()?.string()
            ?.let { body -> runCatching { JsonParser.parseString(body).asJsonObject["message"].asString }.getOrNull() }
            ?: getString(R.string.general_no_connection_error)
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
