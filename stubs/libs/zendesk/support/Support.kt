// Stand-in for the Zendesk Support SDK's entry point (no registry serves it): gives the request provider once inited.
package zendesk.support

import zendesk.core.Zendesk

class Support private constructor() {
    private var providers: ProviderStore? = null

    fun provider(): ProviderStore? = providers

    companion object {
        val INSTANCE = Support()

        fun init(zendesk: Zendesk) {
            INSTANCE.providers = ProviderStore()
        }
    }
}
