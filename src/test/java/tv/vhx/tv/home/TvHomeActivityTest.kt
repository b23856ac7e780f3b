/*
 * Drives TvHomeActivity on a television-qualified Robolectric device against a StubOttServer,
 * whose URL becomes the base URL as soon as the field is built. Tests navigate through the
 * activity's navigateTo, card and action listeners, or the back dispatcher. After each step they
 * poll with awaitMain until the topmost visible fragment, found by top, is of the expected type.
 * Signed-in tests get a real token from the stub first. One test swaps in a catalog server whose
 * live events have no latest video.
 */
package tv.vhx.tv.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.app.TvSeasonItemsFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import com.valrebex.player.ott.models.Item
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.dialog.LoadingDialog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemFragmentFactory
import tv.vhx.tv.player.TvPlaybackControlGlue
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.awaitMain
import tv.vhx.tv.catalogServer
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.row.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.access.WelcomeGateFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeActivityTest {
    /**
     * The server starts and becomes the base URL in the field initialiser, before any activity is
     * built.
     */
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    /**
     * setup takes the activity through create, start and resume; a null intent launches it with
     * its default intent.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(TvHomeActivity::class.java, intent).setup()

    /**
     * The last fragment that is not hidden counts as the current screen; last throws if every
     * fragment is hidden.
     */
    private fun TvHomeActivity.top(): Fragment = supportFragmentManager.fragments.last { !it.isHidden }

    /**
     * Reads the item id under the argument key that the details fragment is built with.
     */
    private fun Fragment.itemId() = requireArguments().getLong("TvItemDetailsFragment.Item.FragmentBundleHelper.ItemId")

    /**
     * Calls the rows fragment's card listener directly with a throwaway view holder, so a card
     * opens without a laid-out row view. The cast fails if the listener is of another type.
     */
    private fun RowsSupportFragment.click(card: Any) = (onItemViewClickedListener as OnCardItemViewClickedListener).onItemClicked(Presenter.ViewHolder(View(context)), card, null, null)

    @Test
    fun firstLaunchShowsTheWelcomeGate() {
        val activity = launch().get()
        // Nothing here enables browsing or signs in, so the first visible screen is the welcome
        // gate.
        assertTrue(activity.top() is WelcomeGateFragment)
    }

    @Test
    fun homeRowsAfterTheSplashThenACategoryGridAndASeriesWithMyListAndItsSeasonEpisodes() {
        VHXApplication.preferences.isBrowsingEnabled = true
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        VHXApplication.preferences.customer = Customer("5001", "viewer@streaming.example", "Demo Viewer", null)
        val activity = launch().get()
        // Advances the looper clock 4 s so the timed splash screen is gone from the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.findViewById(R.id.splashscreen))

        val explore = (activity.getContentFragment() as TvHomeFragment).mainFragment as RowsSupportFragment
        // Waits for both rows and for the featured row's four cards, since the rows and their
        // items load separately.
        awaitMain { explore.adapter.size() == 2 && (explore.adapter.get(0) as CollectionItemsListRow).adapter.size() == 4 }
        val featured = explore.adapter.get(0) as CollectionItemsListRow
        val food = explore.adapter.get(1) as CollectionItemsListRow
        assertEquals("Food & Docs", food.collection.title)
        val cards = featured.adapter.unmodifiableList<CardItem.Item>()
        assertEquals(listOf("Northern Lights", "The Long Road", "Launch Night Live", "Staff Picks"), cards.map { it.itemContext.item.title })

        // The view-all card opens a grid of the whole featured collection, four items as above.
        explore.click(CardItem.ViewAll.Parent(featured.collection))
        awaitMain { (activity.top() as? TvItemsGridFragment)?.model?.itemsCount == 4 }

        // The first card of the second row opens its details; the My List check below shows it is
        // item 210.
        explore.click(food.adapter.get(0))
        awaitMain { activity.top() is TvItemDetailsFragment }
        val details = activity.top() as TvItemDetailsFragment
        awaitMain { details.model.itemViewState.value.isOnMyList == false }
        details.model.toggleMyList()
        awaitMain { details.model.itemViewState.value.isOnMyList == true }
        assertEquals(listOf(210L), BrandInteractor.siteApiClient.user("5001").myListApi.items().blockingGet().items.map(Item::id))

        // Position 1 selects the second details row. The season grid is nested two fragment
        // managers deep, so both levels are searched on each poll.
        details.setSelectedPosition(1)
        lateinit var season: TvSeasonItemsFragment
        awaitMain {
            details.childFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<TvSeasonItemsFragment>().firstOrNull()?.also { season = it }?.adapter?.size() == 3
        }
        assertEquals(listOf("Bangkok Noodles", "Mexico City Tacos", "Lisbon Pastries"), season.adapter.getItems().map { it.itemContext.item.title })
    }

    @Test
    fun aFreeVideoPlaysFromTheHomeThenUpNextsPaidEpisodeShowsAGateThatBackCloses() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val controller = launch()
        val activity = controller.get()
        val video = BrandInteractor.siteApiClient.video(1001).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()
        activity.navigateTo(ItemFragmentFactory.createPlaybackFragment(ItemContext(video)))
        // Reflection opens the private glue field, because the playing state is read from the
        // glue.
        val glue = TvPlaybackFragment::class.java.getDeclaredField("playbackControlsGlue").apply { isAccessible = true }
        awaitMain { (activity.top() as? TvPlaybackFragment)?.let { glue.get(it) as TvPlaybackControlGlue? }?.isPlaying == true }

        // the free episode ends, up next counts down and moves on to the paid one, which the signed-out viewer meets a gate for
        awaitMain { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); activity.top() is GateFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // One back press must leave both the gate and the player.
        assertFalse(activity.top() is GateFragment || activity.top() is TvPlaybackFragment)
        // The activity is torn down inside the test, after the player has been started.
        controller.pause().stop().destroy()
    }

    @Test
    fun deepLinksOpenTheirItem() {
        VHXApplication.preferences.isBrowsingEnabled = true
        // The first link arrives with the launch intent and the later ones through newIntent, so
        // both entry paths open details.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.example/collection/200")))
        awaitMain { (controller.get().top() as? TvItemDetailsFragment)?.itemId() == 200L }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.example/video/1002")))
        awaitMain { (controller.get().top() as? TvItemDetailsFragment)?.itemId() == 1002L }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.example/live_event/300")))
        // The live event link opens the details of video 1031, not of the event id 300.
        awaitMain { (controller.get().top() as? TvItemDetailsFragment)?.itemId() == 1031L }
    }

    @Test
    fun aLiveEventsDeepLinkWithNoVideoYetClosesTheLoadingDialog() {
        server.stop()
        // The default server is stopped and a catalog with latest_video removed from every live
        // event takes over the base URL. The test passes once no LoadingDialog remains.
        val noVideoServer = catalogServer { root -> root.getAsJsonArray("live_events").forEach { it.asJsonObject.remove("latest_video") } }
            .also { VHXApplication.preferences.baseUrl = it.url }
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.example/live_event/300"))).get()
        awaitMain { activity.supportFragmentManager.fragments.none { it is LoadingDialog } }
        noVideoServer.stop()
    }

    @Test
    fun detailsPlayTheTrailerOpenAMetadataValuesVideosAndOfferALiveEventsWatchLive() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = launch().get()
        // Captures the current top fragment and waits for a different details fragment. This keeps
        // details opened over details from being taken for the old screen.
        fun open(target: NavigationTarget) = activity.top().let { before -> activity.navigateTo(target); awaitMain { activity.top().let { it !== before && it is TvItemDetailsFragment } }; activity.top() as TvItemDetailsFragment }
        fun TvItemDetailsFragment.actions() = model.itemDetailsOverviewRow?.actionsAdapter?.let { a -> (0 until a.size()).map { a.get(it) } }.orEmpty()
        // Clicks go through the overview row presenter's action listener, the path a real button
        // press takes.
        fun TvItemDetailsFragment.click(action: Any) = (adapter.presenterSelector.getPresenter(model.itemDetailsOverviewRow) as FullWidthDetailsOverviewRowPresenter)
            .onActionClickedListener.onActionClicked(action as Action)
        // Waits for the exact fragment instance given, not just its type.
        fun back(to: Fragment) { activity.onBackPressedDispatcher.onBackPressed(); awaitMain { activity.top() === to } }

        val road = BrandInteractor.siteApiClient.collection(230L).get().blockingGet()
        val details = open(ItemFragmentFactory.createCollectionFragment(ItemContext(road), Screen.COLLECTION_DETAIL))
        // Actions load asynchronously, so the wait covers both the trailer and the metadata
        // action.
        awaitMain { details.actions().any { it is ItemAction.Trailer } && ItemAction.Metadata in details.actions() }
        details.click(details.actions().first { it is ItemAction.Trailer })
        awaitMain { activity.top() is TvPlaybackFragment }
        // The trailer is expected to open the player on video 1022.
        assertEquals(1022L, activity.top().requireArguments().getLong(TvPlaybackFragment.VIDEO_ID_EXTRA))
        back(details)

        details.click(ItemAction.Metadata)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker lists the collection's metadata values in order. Choosing the first opens a
        // grid with seven items.
        assertEquals(listOf("Eva Holm", "Documentary", "travel"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        picker.listView.performItemClick(null, 0, 0)
        awaitMain { (activity.top() as? TvItemsGridFragment)?.model?.itemsCount == 7 }
        back(details)

        val live = open(ItemFragmentFactory.createLiveEventFragment(ItemContext(BrandInteractor.siteApiClient.liveEvent(300).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()), Screen.COLLECTION_DETAIL))
        // The live event's details must offer a watch-live action for its video 1031.
        awaitMain { live.actions().any { ((it as? ItemAction.TvCallToAction)?.callToAction as? CallToAction.WatchLive)?.itemContext?.item?.id == 1031L } }
    }

    @Test
    fun aRefusedRefreshTokenSignsTheViewerOutWithItsMessage() {
        // Launches with a token that the stub refuses to refresh, which is expected to sign the
        // viewer out.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("expired", "refused")
        val activity = launch().get()
        lateinit var dialog: OttDialog
        // Waits until the dialog's view exists so its message can be read.
        awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<OttDialog>().firstOrNull()?.also { dialog = it }?.view != null }
        val message = dialog.requireView().findViewById<TextView>(R.id.message).text.toString()
        assertEquals(activity.getString(R.string.general_errors_logout_message_tv_error), message)
        dialog.requireView().findViewById<View>(R.id.primaryButton).performClick()
        // Confirming the dialog leaves the viewer signed out.
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }
}
