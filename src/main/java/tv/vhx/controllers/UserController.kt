/*
 * Resolves the current user's API client on every read, from the stored user id and the login
 * flag, and hands out the managers it owns. Each withX helper runs its block only when that client
 * or manager exists and otherwise does nothing. Subscriber status is read separately, from the
 * unlocked product ids.
 */
package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchasesManager
import tv.vhx.util.Branded
import tv.vhx.watching.ResumeManager

/** The signed-in user's API client and list managers (null when nobody is signed in). */
object UserController {
    /**
     * Both a user id and isLoggedIn must hold; a stored id alone gives null.
     */
    private val userApiClient: VimeoOTTApiClient.UserApiClient?
        get() = VHXApplication.preferences.userId?.takeIf { isAuthenticated() }?.let { BrandInteractor.siteApiClient.user(it) }

    val myListManager: MyListManager?
        @JvmName("myListManager") get() = userApiClient?.myListManager

    val purchasesManager: PurchasesManager?
        @JvmName("purchasesManager") get() = userApiClient?.purchasesManager

    fun getMyListManager(): MyListManager? = myListManager

    fun getPurchasesManager(): PurchasesManager? = purchasesManager

    fun getResumeManager(): ResumeManager? = userApiClient?.resumeManager

    fun isAuthenticated(): Boolean = VHXApplication.preferences.isLoggedIn

    /**
     * False while the unlocked ids are unknown, since a null list reads as empty.
     */
    fun isSubscriber(): Boolean = AccessApiClient.unlockedProductIdsLiveData.value.orEmpty().contains(Branded.productId)

    fun withMyListManager(block: MyListManager.() -> Unit) {
        myListManager?.block()
    }

    fun withResumeManager(block: (ResumeManager) -> Unit) {
        getResumeManager()?.let(block)
    }

    fun withPurchasesManager(block: (PurchasesManager) -> Unit) {
        purchasesManager?.let(block)
    }

    fun withAccountApiClient(block: (VimeoOTTApiClient.AccountApiClient) -> Unit) {
        userApiClient?.accountApi?.let(block)
    }
}
