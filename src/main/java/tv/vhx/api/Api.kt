/*
 * Reads a series' seasons and single collections through the branded site client.
 */
package tv.vhx.api

import io.reactivex.Single
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor

/** Shortcuts to the branded site's catalog. */
object Api {
    object Collections {
        /**
         * Takes only the first page emitted, keeps its Collection items and drops other item
         * kinds; fails if no page arrives.
         */
        fun getCollectionSeasons(seriesId: Long): Single<List<Collection>> =
            BrandInteractor.siteApiClient.collection(seriesId).items(forceUpdate = true).firstOrError()
                .map { page -> page.items.filterIsInstance<Collection>() }

        fun getCollection(collectionId: Long): Single<Collection> = BrandInteractor.siteApiClient.collection(collectionId).get()
    }
}
