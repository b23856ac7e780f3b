/*
 * Shows a random multiple-choice question read from XML: the right answer closes the gate and
 * opens the destination URI, and a wrong one shows a retry panel. newInstance puts the step and
 * the destination into the arguments. onViewCreated sets the fixed texts and shows the first
 * question, and the try-again button draws a fresh question. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package tv.vhx.interactors.parentalgate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.databinding.FragmentParentalGateBinding
import tv.vhx.util.XMLParserHelper

/** The parental gate: a random question; the right answer opens the destination, a wrong one blocks it. */
class ParentalGateFragment : Fragment() {

    companion object {
        private const val KEY_STEP = "key_step"
        private const val KEY_DESTINATION = "key_destination"

        /**
         * The destination Uri is Parcelable, so it travels in the arguments and survives
         * recreation. A null destination only closes the gate after a right answer.
         */
        fun newInstance(step: String, destination: Uri?) = ParentalGateFragment().apply {
            arguments = bundleOf(KEY_STEP to step, KEY_DESTINATION to destination)
        }
    }

    private var _binding: FragmentParentalGateBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView. The click handlers only run while
     * the view exists, so they can use it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentParentalGateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleTextView.setText(R.string.parental_gate_title_text)
        binding.wrongAnswerTextView.setText(R.string.parental_gate_wrong_answer_text)
        binding.tryAgainTextView.setText(R.string.general_try_again_button)
        binding.tryAgainTextView.setOnClickListener { showQuestion() }
        showQuestion()
    }

    private fun showQuestion() {
        // Each call draws again, so a retry may show the same question or a different one.
        // random() throws on an empty question list.
        val question = XMLParserHelper.getParentalGateQuestionsFromXML(requireContext()).random()
        binding.wrongAnswerContainer.visibility = View.GONE
        binding.questionTextView.text = question.question
        // Buttons past the question's option count get null text. For example, with three options
        // the fourth button is blank.
        listOf(binding.option01Button, binding.option02Button, binding.option03Button, binding.option04Button)
            .forEachIndexed { index, button ->
                button.text = question.options.getOrNull(index)
                // Each button compares its own index with correctAnswerIndex. A wrong choice only
                // reveals the retry panel and leaves the question in place.
                button.setOnClickListener { if (index == question.correctAnswerIndex) pass() else binding.wrongAnswerContainer.visibility = View.VISIBLE }
            }
    }

    private fun pass() {
        val destination = arguments?.getParcelable<Uri>(KEY_DESTINATION)
        // The gate is popped before the viewer starts, so coming back lands on the screen beneath
        // the gate rather than on the question.
        parentFragmentManager.popBackStack()
        destination?.let { startActivity(Intent(Intent.ACTION_VIEW, it)) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the fragment no longer holds the destroyed view.
        _binding = null
    }
}
