package com.valrebex.player.extensions

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Calls [onSingleTap] on a confirmed single tap of the view and [onDoubleTap] on a double tap. */
@SuppressLint("ClickableViewAccessibility")
fun View.onTapListener(onSingleTap: () -> Unit, onDoubleTap: () -> Unit) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent) = true.also { onSingleTap() }
        override fun onDoubleTap(e: MotionEvent) = true.also { onDoubleTap() }
    })
    setOnTouchListener { _, event -> detector.onTouchEvent(event) }
}
