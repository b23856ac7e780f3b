/*
 * Seeds the stub server with a My List entry and a saved play state through real API calls. It
 * then opens the TV home's library tab and reads its rows. Each row is reported as its header plus
 * its first card's title, so one list checks both the row order and the content.
 */
package tv.vhx.tv.home.library

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.tv.awaitMain
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.presenter.CardPresenter
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvLibraryFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun libraryShowsMyListAfterAnAddAndContinueWatchingAfterAPlayStateIsSaved() {
        val token = RestClient.authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        VHXApplication.preferences.privateOAuthToken = token
        // User permissions are fetched with the new token before the user-scoped calls below.
        AccessApiClient.updateUserPermissions().blockingGet()
        // Adds collection 230 to user 5001's My List, which should make it the first My List card.
        VimeoOTTApiClient.site(1).user("5001").myListApi.add(hashMapOf("item_id" to "230", "entity_type" to "collection")).blockingAwait()
        (URL("${server.url}v4/users/5001/play_states/1001?timecode=30&duration=600").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            setRequestProperty("Authorization", "Bearer ${token.accessToken}")
            assertEquals(204, responseCode)
        }

        VHXApplication.preferences.isBrowsingEnabled = true
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get().getContentFragment() as TvHomeFragment
        // Tab index 2 is the library.
        home.setSelectedTab(2)
        // A lambda is used so that each call looks up fragments that may have been created since
        // the previous one.
        val rows = { ((home.mainFragment as? TvLibraryFragment)?.childFragmentManager?.findFragmentById(R.id.fragmentContainer) as? RowsSupportFragment)?.adapter }
        // Waits for more than one row so that both the My List and Continue Watching rows are
        // present.
        awaitMain { (rows()?.size() ?: 0) > 1 }
        val shown = (0 until rows()!!.size()).map { i ->
            val row = rows()!!.get(i) as ListRow
            "${row.headerItem.name}: " + (row.adapter.get(0) as CardPresenter.CardItem.Item).itemContext.item.title
        }
        assertEquals(listOf("My List: The Long Road", "Continue Watching: Polar Night"), shown)
    }
}
