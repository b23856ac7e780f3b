/*
 * Opens the TVOD gate for movie 1021 on TV and follows More Options to the other product's
 * purchase screen. It checks the Buy and Rent buttons and their prices, then that buying ends on
 * the store's unpaid error with no receipt kept. Navigation goes by visible text: shown finds a
 * displayed TextView with the exact text, and click walks up its parents to the first clickable
 * view.
 */
package tv.vhx.ui.product.tv

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.allViews
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.routing.GateFragmentFactory
import tv.vhx.tv.awaitMain
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPurchaseProductFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aMoviesOtherProductOpensItsPurchaseScreenWhichOffersBuyAndRentAndEndsUnpaidInTheStore() {
        // REMOTE asks for the video from the server, and blockingFirst waits for it.
        val movie = VimeoOTTApiClient.site(1).video(1021).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        activity.navigateTo(GateFragmentFactory(Screen.SEARCH).createTvodGate(ItemContext(movie)))
        val shown = { text: String -> activity.window.decorView.allViews.firstOrNull { it is TextView && it.isShown && it.text.toString() == text } }
        // The label itself may not be clickable, so its ancestors are searched. If the text is not
        // shown, the sequence is empty and first throws NoSuchElementException.
        val click = { text: String -> generateSequence(shown(text)) { it.parent as? View }.first { it.isClickable }.performClick() }
        awaitMain { shown("More Options") != null }
        click("More Options")
        awaitMain { shown("The Long Road (Buy or Rent)") != null }
        click("The Long Road (Buy or Rent)")
        lateinit var gate: TvodGateFragment
        // Index 1 is the second TvodGateFragment, pushed for the chosen product on top of the
        // movie's gate. getOrNull keeps the condition false until it exists.
        awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<TvodGateFragment>().getOrNull(1)?.also { gate = it }?.view != null }
        // A lambda, so each call re-reads the shown buttons; they change once prices load.
        val buttons = { gate.requireView().allViews.filterIsInstance<Button>().filter { it.isShown }.map { it.text.toString() }.toList() }
        awaitMain { "Buy \$9.99" in buttons() }
        // Only Buy and Rent buttons are compared, in that order; other buttons are ignored.
        assertEquals(listOf("Buy \$9.99", "Rent \$3.99"), buttons().filter { it.startsWith("Buy") || it.startsWith("Rent") })

        gate.requireView().allViews.filterIsInstance<Button>().first { it.text.toString() == "Buy \$9.99" }.performClick()
        val message = gate.requireView().findViewById<TextView>(R.id.gate_message)
        // Passes once the gate's message shows the store's unpaid error.
        awaitMain { message.text.toString() == VHXApplication.getString(R.string.subscription_store_unpaid_error) }
        assertNull(VHXApplication.preferences.unsentReceiptData)
    }
}
