/*
 * Exercises access paths against the stub server and a stub billing store. It covers which gate
 * action a denied paid video leads to, sign-in and account creation through the gate, emailed
 * sign-in links, TV device-code activation, an unpaid purchase and a refused refresh token forcing
 * sign-out. setUp swaps RxJava's io and main-thread schedulers for trampoline so most chains
 * finish inside the call; tests that need real threads reset them. step launches home, opens the
 * access gate, taps a button by label, fills in email and password, submits, and returns the
 * message view.
 */
package tv.vhx.ui.access

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.billing.StubBillingStore
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.showForcedSignOutError
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.forcedSignOutAction
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class AccessFlowsTest {
    private val server = StubOttServer()
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        // Trampoline runs work immediately on the calling thread, so blockingGet and UI updates
        // complete before the call returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        AnalyticsClient.deviceId = "test-device"
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        server.stop()
        // The refusal is a sticky LiveData value in a singleton: forget it so later tests start clean.
        LiveData::class.java.getDeclaredField("mVersion").apply { isAccessible = true }.setInt(RestClient.invalidRefreshTokenLiveData, -1)
        LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }
            .set(RestClient.invalidRefreshTokenLiveData, LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id)

    /**
     * Each call launches a new home activity, and settle waits between steps so the gate screens
     * can load. The message view may be absent from the layout, hence the nullable return.
     */
    private fun step(button: String, email: String, password: String): TextView? {
        val home = launchHome().apply { launchAccessGate() }
        settle(1000)
        tap(home.window.decorView, button)
        settle(500)
        home.findViewById<TextView>(R.id.step_email).text = email
        home.findViewById<TextView>(R.id.step_password).text = password
        home.findViewById<TextView>(R.id.step_action).performClick()
        settle(500)
        return home.findViewById(R.id.step_message)
    }

    /**
     * When a non-empty password leaves the viewer signed out, the message must be the server's
     * invalid-credentials text. An empty password takes the emailed-link path, which the caller
     * checks itself.
     */
    private fun signIn(password: String): TextView? = step("Sign In", "viewer@streaming.example", password).also {
        if (!VHXApplication.preferences.isLoggedIn && password.isNotEmpty()) assertEquals("Invalid email or password.", it!!.text)
    }

    /**
     * Builds video 1002 with the given product ids; the gate chosen depends on those ids.
     */
    private fun video(vararg productIds: Long) = Video().apply { id = 1002; this.productIds = productIds.toList() }

    @Test
    fun signedOutViewerIsSentToTheGateOfTheProductsThatUnlockAPaidVideo() {
        // The cast throws ClassCastException unless a signed-out viewer is denied with
        // RequiresPurchase.
        val denied = AccessController.checkWatch(ItemContext(video(10))) as AccessResult.AccessDenied.RequiresPurchase
        val factory = GateAction.Factory(BrandInteractor.siteApiClient)
        // Three cases: product 10 alone gives Subscribe; products 10 and 20 opened from product
        // 20's context give Purchase; product 11 gives Authenticate.
        assertEquals(GateAction.Subscribe, factory.from(denied).blockingGet())
        val fromTvodPage = AccessResult.AccessDenied.RequiresPurchase(ItemContext(video(10, 20), ContextParent.Product(20)))
        assertTrue(factory.from(fromTvodPage).blockingGet() is GateAction.Purchase)
        assertEquals(GateAction.Authenticate, factory.from(AccessResult.AccessDenied.RequiresPurchase(ItemContext(video(11)))).blockingGet())
    }

    @Test
    fun signInThroughTheGateStoresTokenAndCustomerAndAWrongPasswordShowsTheServersMessage() {
        signIn("wrong")
        assertFalse(VHXApplication.preferences.isLoggedIn)
        signIn("demo-password")
        assertTrue(VHXApplication.preferences.isLoggedIn)
        assertEquals("viewer@streaming.example", VHXApplication.preferences.customer?.email)
    }

    @Test
    fun aNewAccountIsSignedInAndTheSameEmailAgainShowsTheServersMessage() {
        step("Create Account", "new.viewer@streaming.example", "sea-glass-7")
        assertEquals("new.viewer@streaming.example", VHXApplication.preferences.customer?.email)
        VHXApplication.signOut()
        assertEquals("Email has already been taken", step("Create Account", "new.viewer@streaming.example", "sea-glass-7")!!.text)
    }

    @Test
    fun withoutAPasswordASignInLinkIsEmailedAndSignsTheViewerInOnceOpened() {
        RxAndroidPlugins.reset() // the link is polled on a timer thread: its answers come back through the main looper
        assertEquals("We sent a sign-in link to viewer@streaming.example. Open it to sign in here.", signIn("")!!.text)
        assertFalse(VHXApplication.preferences.isLoggedIn)
        server.control("stub/activate_link?email=viewer@streaming.example")
        // Sleeps one check interval after the stub activates the link, so a poll runs afterwards;
        // settle then delivers its answer through the main looper.
        Thread.sleep(AuthViewModel.MAGIC_LINK_CHECK_INTERVAL)
        settle(1000)
        assertTrue(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun theSignInLinkIsAskedForOffTheMainThreadAndItsAnswerComesBackOnIt() {
        // Both resets restore the real schedulers, so the thread that runs the success callback
        // can be observed.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        VHXApplication.preferences.subscriptionEmail = "viewer@streaming.example"
        var answeredOn: Thread? = null
        AuthViewModel().requestMagicLink().subscribe({ answeredOn = Thread.currentThread() }, { throw it })
        // Settles in 100 ms steps, up to 50 times, and stops once an answer has arrived.
        repeat(50) { if (answeredOn == null) settle(100) }
        assertEquals(Looper.getMainLooper().thread, answeredOn)
    }

    @Test
    @Config(qualifiers = "television")
    fun deviceCodeIsShownAndSignsTheTvInOnceActivated() {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // On TV a signed-out home shows the welcome gate; single throws unless exactly one is
        // present.
        val gate = home.supportFragmentManager.fragments.single { it is WelcomeGateFragment }
        // Finds the activation-code button by its label among the gate's action buttons and clicks
        // it.
        val actions = gate.requireView().findViewById<android.view.ViewGroup>(R.id.gate_actions)
        (0 until actions.childCount).map { actions.getChildAt(it) as Button }
            .first { it.text == gate.getString(R.string.subscription_activation_code_button) }.performClick()
        ShadowLooper.idleMainLooper()
        // The code is the last six uppercase letters or digits of the message; it is then
        // activated on the stub.
        val code = Regex("[A-Z0-9]{6}$").find(gate.text(R.id.step_message).text)!!.value
        assertFalse(VHXApplication.preferences.isLoggedIn)
        server.control("stub/activate?code=$code")
        // Advances the main looper clock by six seconds, so the delayed checks for the code run
        // without real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun aPurchaseEndsUnpaidAndAccessStaysDenied() {
        signIn("demo-password")
        val product = BillingViewModel.products(listOf("long_road_buy", "long_road_rent")).blockingGet()
        // Prices come back in the order the product ids were asked for.
        assertEquals(listOf("$9.99", "$3.99"), product.map(BillingProduct::price))
        // The stub store ends the purchase unpaid. The test then checks that no receipt is kept,
        // that no permissions are granted and that neither product 20 nor a video sold by it can
        // be watched.
        assertTrue(BillingViewModel.purchase(product[0]).test().errors().single() is StubBillingStore.UnpaidException)
        assertNull(VHXApplication.preferences.unsentReceiptData)
        assertEquals(emptyList<Long>(), AccessApiClient.updateUserPermissions().blockingGet())
        assertFalse(AccessController.canWatch(ItemContext(OTTProduct().apply { id = 20 })))
        assertFalse(AccessController.canWatch(ItemContext(video(10, 20))))
    }

    @Test
    fun aRefusedRefreshTokenSignsTheViewerOut() {
        signIn("demo-password")
        // Observes the refusal and shows the forced sign-out dialog with the TV home's sign-out
        // action.
        RestClient.invalidRefreshTokenLiveData.observe(activity) { showForcedSignOutError(activity, forcedSignOutAction(activity)) }
        server.control("stub/revoke?user=5001")
        // Once the stub revokes user 5001, the permission refresh must error. Idling then delivers
        // the refusal, and the dialog's primary button signs the viewer out.
        assertTrue(AccessApiClient.updateUserPermissions().test().errors().isNotEmpty())
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<OttDialog>().single()
        dialog.primaryButton!!.performClick()
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }
}
