/*
 * Reads the bundled parental gate XML resource into a list of question records, each holding
 * question text, a correct answer index and options. It walks the pull parser's events once,
 * starting a record at each dict tag and storing it when that dict closes.
 */
package tv.vhx.util

import android.content.Context
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import tv.vhx.R

object XMLParserHelper {

    private const val KEY_DICT = "dict"

    fun getParentalGateQuestionsFromXML(context: Context): List<ParentalGateQuestions> {
        val parentalGateQuestions = mutableListOf<ParentalGateQuestions>()
        try {
            val xml = context.resources.getXml(R.xml.parental_gate_questions)
            var eventType = xml.eventType
            var currentQuestion: ParentalGateQuestions? = null
            // depth counts closing tags since the last dict closed, and text is routed by it:
            // after one closing tag it is the question, after three the answer index, and after
            // five through eight an option.
            var depth = 0
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when(eventType) {
                    XmlPullParser.START_TAG -> if (xml.name == KEY_DICT) {
                        currentQuestion = ParentalGateQuestions()
                    }
                    XmlPullParser.TEXT -> when (depth) {
                        1 -> currentQuestion?.question = xml.text
                        3 -> currentQuestion?.correctAnswerIndex = xml.text.toInt()
                        5, 6, 7, 8 -> currentQuestion?.options?.add(xml.text)
                    }
                    XmlPullParser.END_TAG -> {
                        depth++
                        if (xml.name == KEY_DICT) {
                            currentQuestion?.let { parentalGateQuestions.add(it) }
                            depth = 0
                        }
                    }
                }
                eventType = xml.next()
            }
            xml.close()

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // On a parse or IO error, the questions gathered so far are returned.
        return parentalGateQuestions
    }

    data class ParentalGateQuestions(
            var question: String? = null,
            var correctAnswerIndex: Int? = null,
            var options: MutableList<String> = mutableListOf()
    )
}
