// Stand-in for the Zendesk Support SDK's provider store (no registry serves it).
package zendesk.support

class ProviderStore {
    fun requestProvider(): RequestProvider = RequestProvider()
}
