package tv.vhx.interactors.brand

import io.reactivex.Observable
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.util.Branded
import tv.vhx.util.SiteConfiguration

/** The branded site: its API client and its configuration. */
object BrandInteractor {
    private var appConfig: Observable<SiteConfiguration>? = null

    val siteApiClient: VimeoOTTApiClient.SiteApiClient
        @JvmName("siteApiClient") get() = VimeoOTTApiClient.site(Branded.siteId.toLong())

    fun getSiteApiClient(): VimeoOTTApiClient.SiteApiClient = siteApiClient

    fun getAppConfig(): Observable<SiteConfiguration> = appConfig
        ?: VimeoOTTApiClient.publicApi.getSiteConfig(Branded.siteId.toString()).toObservable().doOnError { appConfig = null }.cache().also { appConfig = it }

    /** The configuration may depend on the user's access: fetch it again next time. */
    suspend fun onAccessUpdated() {
        appConfig = null
    }
}
