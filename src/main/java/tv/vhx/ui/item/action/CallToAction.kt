/*
 * Defines the fixed set of call-to-action kinds an item screen can show. Each kind works out its
 * label string and icon attribute once, in its property initializers, from app strings, Branded
 * flags or product access data. Video-bound actions carry an ItemContext so whatever handles them
 * can reach the item, while the sign-in and how-to actions carry nothing. Because the class is
 * sealed, a when over CallToAction can cover every subclass without an else branch.
 */
package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.isPreorder
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

sealed class CallToAction : ICallToAction {

    /**
     * StartWatching, ResumeWatching and WatchLive share the play icon and differ only in label,
     * while StartOver uses its own start-over icon.
     */
    class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction() {
        override val iconResourceId: Int = R.attr.accentPlayIconDrawable
        override val label: String =
                VHXApplication.getString(R.string.item_details_start_watching_button)
    }

    class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction() {
        override val iconResourceId: Int = R.attr.accentPlayIconDrawable
        override val label: String =
                VHXApplication.getString(R.string.item_details_resume_watching_button)
    }

    class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction() {
        override val iconResourceId: Int = R.attr.accentStartOverIconDrawable
        override val label: String =
                VHXApplication.getString(R.string.general_actions_start_over_button)
    }

    class WatchLive(val itemContext: ItemContext<OttVideo>) : CallToAction() {
        override val iconResourceId: Int = R.attr.accentPlayIconDrawable
        override val label: String =
                VHXApplication.getString(R.string.browse_featured_watch_live_button)
    }

    /**
     * Label and icon follow Branded.disableSignUp as it reads when the instance is built. When it
     * is set, the action shows the sign-in label with icon id 0; otherwise it shows the watch-now
     * label with the play icon.
     */
    class Authenticate : CallToAction() {
        override val label: String = VHXApplication.getString(
                if(Branded.disableSignUp) R.string.subscription_sign_in_button else R.string.browse_featured_watch_now_button
        )

        override val iconResourceId: Int = if (Branded.disableSignUp) 0 else R.attr.accentPlayIconDrawable
    }

    /**
     * Example: with disableSignUp false, isFree false and freeTrial true, the label is the
     * free-trial create-account text with the lock icon. With disableSignUp true, the label is
     * sign-in with the play icon, whatever the other flags are.
     */
    class Subscribe : CallToAction() {
        override val label: String = VHXApplication.getString(
            if (Branded.disableSignUp) {
                R.string.subscription_sign_in_button
            } else when {
                Branded.isFree -> R.string.browse_featured_watch_now_button
                Branded.freeTrial -> R.string.subscription_create_account_button_free_trial
                else -> R.string.subscription_subscribe_button
            }
        )

        override val iconResourceId: Int = if (Branded.disableSignUp || Branded.isFree) {
            R.attr.accentPlayIconDrawable
        } else {
            R.attr.accentLockIconDrawable
        }
    }

    open class Purchase(val itemContext: ItemContext<*>,
                        val productAccessInfo: ProductAccessInfo) : CallToAction() {
        /**
         * A preorder product always shows the preorder-buy text; otherwise the label comes from
         * productAccessInfo.label. Purchase is open, so subclasses inherit this label and the lock
         * icon.
         */
        override val label = if (productAccessInfo.product.isPreorder) {
            VHXApplication.getString(R.string.product_preorder_buy_text)
        } else {
            productAccessInfo.label
        }
        override val iconResourceId: Int = R.attr.accentLockIconDrawable
    }

    class PreOrdered(val itemContext: ItemContext<*>) : CallToAction() {
        override val iconResourceId: Int = 0
        override val label: String =
            VHXApplication.getString(R.string.product_preorder_purchased_button_title_text)
    }

    class HowToWatch : CallToAction() {
        override val label = VHXApplication.getString(R.string.general_how_to_watch_text)
        override val iconResourceId: Int = R.attr.accentPlayIconDrawable
    }

    class HowToUpgrade : CallToAction() {
        override val label = VHXApplication.getString(R.string.product_purchase_how_to_watch_title_text)
        override val iconResourceId: Int = R.attr.accentPlayIconDrawable
    }

    class SetReminder(val itemContext: ItemContext<*>) : CallToAction() {
        override val iconResourceId: Int = R.attr.accentCalendarIconDrawable
        override val label: String =
            VHXApplication.getString(R.string.browse_featured_remind_me_button)
    }
}
