/*
 * Adds a parental gate for an external link to a launched home and answers its question using the
 * app's own question XML. A wrong option shows the wrong-answer message and starts nothing; the
 * right one starts an activity for the link. The shown question is found by matching its text, so
 * the test works whichever question the gate picked.
 */
package tv.vhx.interactors.parentalgate

import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.home.launchHome
import tv.vhx.util.XMLParserHelper

@RunWith(RobolectricTestRunner::class)
class ParentalGateFragmentTest {

    @Test
    fun `a wrong answer blocks the link, the right one opens it`() {
        val activity = launchHome()
        val gate = ParentalGateInteractor.createRoadblockFragment("ParentalStepGate.openExtraMobile", Uri.parse("https://example.com/extra.pdf"))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, gate).addToBackStack(null).commit()
        // Runs the commit now, so the gate's view exists before it is read.
        activity.supportFragmentManager.executePendingTransactions()
        val view = gate.requireView()
        val options = listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button).map { view.findViewById<TextView>(it) }
        val question = XMLParserHelper.getParentalGateQuestionsFromXML(activity)
            .single { it.question == view.findViewById<TextView>(R.id.question_text_view).text.toString() }
        val right = question.correctAnswerIndex!!
        assertEquals(question.options[right], options[right].text.toString())

        // (right + 1) % 4 picks another of the four buttons; with right at 3 it wraps to 0.
        options[(right + 1) % 4].performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.wrong_answer_container).visibility)
        // nextStartedActivity is null when no activity has been started since the last read.
        assertNull(shadowOf(activity).nextStartedActivity)

        options[right].performClick()
        assertEquals("https://example.com/extra.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }
}
