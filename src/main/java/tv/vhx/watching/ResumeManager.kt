package tv.vhx.watching

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems

/** The user's Continue Watching list, shown as collection -1. */
class ResumeManager(private val resumeApi: VimeoOTTApiClient.ResumeApiClient) {
    fun getAsyncCollection(): Single<Collection> = Single.fromCallable {
        Collection().apply {
            id = -1L
            title = VHXApplication.getString(R.string.general_section_resume_watching_text)
        }
    }

    /** Fetches the list again, with the play states of its videos. */
    fun refresh(): Single<CollectionWithItems<Item>> = getAsyncCollection().zipWith(resumeApi.items()) { collection, page -> CollectionWithItems(collection, page) }
}
