package tv.vhx.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import tv.vhx.extension.stackTag

/** A progress dialog the viewer cannot dismiss, shown while the app loads what it will open. */
class LoadingDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    companion object {
        fun show(activity: FragmentActivity): LoadingDialog = LoadingDialog().apply {
            isCancelable = false
            show(activity.supportFragmentManager, stackTag)
        }
    }
}
