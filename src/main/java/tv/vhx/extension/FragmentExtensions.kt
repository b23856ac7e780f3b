/*
 * False when the fragment has no activity; otherwise it is the activity's state.
 */
package tv.vhx.extension

import androidx.fragment.app.Fragment

val Fragment.isInPictureInPictureMode: Boolean
    get() = activity?.isInPictureInPictureMode == true
