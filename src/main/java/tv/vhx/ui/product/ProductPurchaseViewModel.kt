/*
 * Exposes a paged flow of purchase dialog sections for a site's products, cached in the view model
 * scope so that collectors share the loaded pages. The Pager calls the factory method for each new
 * paging source, and that method builds a repository and stores it in the lateinit field.
 */
package tv.vhx.ui.product

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.billing.BillingViewModel

class ProductPurchaseViewModel(val siteId: Long, val productIds: List<Long>, val billingViewModel: BillingViewModel) : ViewModel() {

    // region Paging and Repository

    class Factory(val siteId: Long, val productIds: List<Long>, val billingViewModel: BillingViewModel) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProductPurchaseViewModel(siteId, productIds, billingViewModel) as T
        }
    }

    /**
     * Set only when the Pager creates a paging source, so reading it before the flow is first
     * collected throws.
     */
    private lateinit var purchaseRepository: ProductPurchaseRepository

    private val pager = Pager<Int, PurchaseDialogSection>(
        config = PagingConfig(pageSize = 50, enablePlaceholders = true),
        pagingSourceFactory = ::createPurchaseRepository)

    val purchaseSectionsFlow = pager.flow.cachedIn(viewModelScope)

    /**
     * Each refresh or invalidation makes the Pager call this again, which replaces the stored
     * repository with a new one.
     */
    private fun createPurchaseRepository(): ProductPurchaseRepository {
        purchaseRepository = ProductPurchaseRepository(viewModelScope, productIds, VimeoOTTApiClient.SiteApiClient(siteId), billingViewModel)

        return purchaseRepository
    }

    // endregion
}
