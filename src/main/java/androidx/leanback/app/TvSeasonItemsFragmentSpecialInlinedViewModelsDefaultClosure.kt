package androidx.leanback.app

import androidx.fragment.app.Fragment

/**
 * Default owner producer for the fragment's view models: the fragment itself.
 */
class TvSeasonItemsFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
