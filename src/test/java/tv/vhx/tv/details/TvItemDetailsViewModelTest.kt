/*
 * Checks the TV details view model for a series against a running StubOttServer. It first signs in
 * with a password grant so that My List calls are authorised. The view model's state flow is
 * collected in the model's own scope, and each state's paging data is submitted into a
 * PagingObjectAdapter, which is what rows.size and rows.get read. Once the rows and call to action
 * settle, the test toggles My List and confirms the change both in the state and on the server.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.awaitMain
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.details.series.row.SeriesRow
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

@RunWith(RobolectricTestRunner::class)
class TvItemDetailsViewModelTest {
    private val server = StubOttServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun seriesShowsItsSeasonsRowAndTogglesMyList() {
        VHXApplication.preferences.baseUrl = server.url
        // The token comes from a live authenticate call, which works because the field initialiser
        // has already started the server.
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        VHXApplication.preferences.customer = Customer("5001", "viewer@streaming.example", "Demo Viewer", null)
        // Collection 200 is fetched and wrapped as the item context the factory needs.
        val series = BrandInteractor.siteApiClient.collection(200L).get().map { ItemContext<Item>(it) }
        val model = TvItemDetailsViewModel.Factory(series).create(TvItemDetailsViewModel::class.java)
        val rows = PagingObjectAdapter<Row>()
        // collectLatest cancels an unfinished submitData when a newer state arrives, so the
        // adapter follows the latest rows.
        model.viewModelScope.launch { model.itemViewState.collectLatest { rows.submitData(it.rowsPagingData) } }
        // The wait covers three conditions because the rows, the My List flag and the actions
        // arrive separately. Comparing with false also rules out a null flag while loading.
        awaitMain { rows.size() == 2 && model.itemViewState.value.isOnMyList == false && model.itemViewState.value.ctaList?.isNotEmpty() == true }
        // a series' call to action is the one of its first season's first video
        assertEquals(1001L, (model.itemViewState.value.ctaList!!.single() as CallToAction.StartWatching).itemContext.item.id)
        assertEquals(ItemDetailsOverviewRow::class, rows.get(0)::class)
        assertEquals(200L, (rows.get(1) as SeriesRow).series.id)

        model.toggleMyList()
        awaitMain { model.itemViewState.value.isOnMyList == true }
        // The server's My List is read back to show the toggle was persisted and not only
        // reflected in the state.
        val myList = BrandInteractor.siteApiClient.user("5001").myListApi.items().blockingGet().items
        assertEquals(listOf(200L), myList.map { it.id })
    }
}
