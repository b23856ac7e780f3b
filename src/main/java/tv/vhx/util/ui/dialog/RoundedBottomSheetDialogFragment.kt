/*
 * Inflates a shared rounded-card layout and lets subclasses add their views to its card in
 * onCreateCardView. Since that method returns nothing, it must attach the views to the card
 * itself.
 */
package tv.vhx.util.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import tv.vhx.databinding.DialogRoundedBottomSheetBinding

/** A dialog whose content, made by [onCreateCardView], sits in a rounded card. */
abstract class RoundedBottomSheetDialogFragment : AppCompatDialogFragment() {

    abstract fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogRoundedBottomSheetBinding.inflate(inflater, container, false)
        // The card is passed as the container so subclasses fill it. The call comes before the
        // root is returned, so the content is in place when the dialog shows it.
        onCreateCardView(inflater, binding.rootCardView, savedInstanceState)
        return binding.root
    }
}
