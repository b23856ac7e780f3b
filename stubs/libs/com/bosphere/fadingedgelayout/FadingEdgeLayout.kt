// Stand-in for the FadingEdgeLayout library (no registry serves it): a FrameLayout whose chosen edges fade out
// over the given sizes. Only the members the app calls.
package com.bosphere.fadingedgelayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.FrameLayout

class FadingEdgeLayout(context: Context?) : FrameLayout(context) {
    private val edges = BooleanArray(4)
    private val sizes = IntArray(4)
    private val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }

    fun setFadeEdges(top: Boolean, left: Boolean, bottom: Boolean, right: Boolean) {
        booleanArrayOf(top, left, bottom, right).copyInto(edges)
        invalidate()
    }

    fun setFadeSizes(top: Int, left: Int, bottom: Int, right: Int) {
        intArrayOf(top, left, bottom, right).copyInto(sizes)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if ((0..3).none { edges[it] && sizes[it] > 0 } || width == 0 || height == 0) return super.dispatchDraw(canvas)
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        val w = width.toFloat()
        val h = height.toFloat()
        // top, left, bottom, right: a gradient from transparent at the edge to opaque inside
        val bands = listOf(
            floatArrayOf(0f, 0f, w, sizes[0].toFloat(), 0f, 0f, 0f, sizes[0].toFloat()),
            floatArrayOf(0f, 0f, sizes[1].toFloat(), h, 0f, 0f, sizes[1].toFloat(), 0f),
            floatArrayOf(0f, h - sizes[2], w, h, 0f, h, 0f, h - sizes[2]),
            floatArrayOf(w - sizes[3], 0f, w, h, w, 0f, w - sizes[3], 0f)
        )
        bands.forEachIndexed { edge, b ->
            if (!edges[edge] || sizes[edge] <= 0) return@forEachIndexed
            paint.shader = LinearGradient(b[4], b[5], b[6], b[7], 0, -0x1000000, Shader.TileMode.CLAMP)
            canvas.drawRect(b[0], b[1], b[2], b[3], paint)
        }
        canvas.restoreToCount(layer)
    }
}
