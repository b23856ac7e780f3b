package tv.vhx.interactors.parentalgate

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import tv.vhx.util.Branded

/** Puts a grown-up question before links that leave a made-for-kids app. */
object ParentalGateInteractor {

    fun shouldShowParentalGateForIntent(intent: Intent): Boolean =
        Branded.madeForKids && intent.action == Intent.ACTION_VIEW && intent.data != null

    fun createRoadblockFragment(step: String, destination: Uri?): Fragment = ParentalGateFragment.newInstance(step, destination)
}
