/*
 * A horizontal row built in code: a fixed-size thumbnail, a vertical title-and-description column
 * that takes the leftover width, and a dismiss button at the end. The thumbnail and description
 * views are public for callers to fill directly, while the title is set only through setTitle.
 */
package com.valrebex.player.controls

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The up-next popup: the next video's thumbnail, title and description, and a dismiss button. */
class ContinuousPopupView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val thumbnailImageView = ImageView(context)
    private val titleTextView = TextView(context)
    val descriptionTextView = TextView(context)
    val dismissButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_close_clear_cancel) }

    init {
        // a small card over the player's top, not a cover of it
        addView(thumbnailImageView, LayoutParams((96 * resources.displayMetrics.density).toInt(), (54 * resources.displayMetrics.density).toInt()))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleTextView)
            addView(descriptionTextView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(dismissButton)
    }

    fun setTitle(title: String?) {
        titleTextView.text = title
    }

    fun setDescription(description: String?) {
        descriptionTextView.text = description
    }

    fun setOnDismissListener(listener: () -> Unit) {
        // Replaces any earlier listener. The button has no other click behaviour of its own.
        dismissButton.setOnClickListener { listener() }
    }
}
