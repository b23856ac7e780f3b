package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

/** A screen between the viewer and content (account, subscription or purchase): its actions and the step they open. */
abstract class GateFragment : Fragment(R.layout.fragment_gate) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.gate_title).text = Branded.appName
    }

    protected fun setMessage(@StringRes message: Int) {
        requireView().findViewById<TextView>(R.id.gate_message).setText(message)
    }

    protected fun addAction(label: String, action: () -> Unit) {
        requireView().findViewById<LinearLayout>(R.id.gate_actions).addView(Button(requireContext()).apply {
            text = label
            setOnClickListener { action() }
        })
    }

    protected fun showStep(step: StepFragment) {
        childFragmentManager.beginTransaction().replace(R.id.gate_step_container, step).commit()
    }

    /** The viewer is signed in: refreshes what they may watch, then closes the gate. */
    fun onSignedIn() {
        AccessApiClient.updateUserPermissions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _, _ ->
                (activity as? HomeActivity)?.onSignInCompleted()
                close()
            }
    }

    protected fun close() {
        if (!isAdded) return
        val decorView = requireActivity().window.decorView
        parentFragmentManager.popBackStackImmediate()
        // the gate held the focus: a TV screen below takes it now, not from the middle of its next layout
        if (!decorView.isInTouchMode) decorView.requestFocus()
    }
}
