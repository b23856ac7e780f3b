package androidx.leanback.app

import androidx.fragment.app.Fragment

class TvItemsGridFragmentSpecialInlinedViewModelsDefaultClosure(val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
