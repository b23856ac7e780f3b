/*
 * Checks that opening an extra file whose parent is product 10, for a viewer who has not bought
 * it, gives an async intent that fails with the purchase-gate denial instead of opening the file.
 * The stub server starts as the instance is built and stops after the test.
 */
package tv.vhx.controllers

import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessResult
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ExtraFileControllerTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun extraFileOfAProductNotBoughtIsRefusedWithItsPurchaseGate() {
        // The target's intent is produced later, so the test waits up to 5 seconds for it to end
        // before checking the error.
        val target = ExtraFileController(Screen.NONE).open(ItemContext(ExtraFile().apply { id = 400 }, ContextParent.Product(10)))
        (target as NavigationTarget.AsyncIntent).asyncIntent.test().awaitDone(5, TimeUnit.SECONDS).assertError {
            it is ExtraFileController.ExtraFileAccessDeniedException && it.accessDenied is AccessResult.AccessDenied.RequiresPurchase
        }
    }
}
