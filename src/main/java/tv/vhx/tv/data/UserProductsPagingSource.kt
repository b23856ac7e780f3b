/*
 * Pages through the purchases controller's tvod items 50 at a time, awaiting each page's request.
 */
package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.PurchasesController

class UserProductsPagingSource : CountableItemsPagingSource() {

    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        PurchasesController
            .tvodItems(pageNumber = page, pageSize = 50)
            .await()
    }
}
