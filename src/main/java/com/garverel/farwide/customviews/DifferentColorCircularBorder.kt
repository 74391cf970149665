/*
 * Draws a ring of coloured arcs over a RelativeLayout by adding one full-size child view per arc.
 * addBorderPortion turns a start and end angle into a start and sweep and adds a BorderPortion;
 * each portion strokes only its own arc, and later portions draw over earlier ones where they
 * overlap.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * A ring drawn over a layout, made of coloured arcs: each addBorderPortion colours the arc from
 * startAngle to endAngle (degrees, clockwise from 3 o'clock).
 */
class DifferentColorCircularBorder(private val parent: RelativeLayout) {

    fun addBorderPortion(context: Context, color: Int, startAngle: Double, endAngle: Double) {
        // Sweep is endAngle minus startAngle, so 90.0 to 180.0 draws a 90-degree arc starting at 6
        // o'clock.
        val portion = BorderPortion(context, color, startAngle.toFloat(), (endAngle - startAngle).toFloat())
        parent.addView(portion, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private class BorderPortion(context: Context, color: Int, private val start: Float, private val sweep: Float) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            // Four dp turned into pixels: at density 2.0 the stroke is 8px wide.
            strokeWidth = 4 * context.resources.displayMetrics.density
        }

        override fun onDraw(canvas: Canvas) {
            // The stroke is centred on the arc's path, so the oval is inset by half its width to
            // keep it inside the view: with an 8px stroke the oval sits 4px in from each edge.
            val inset = paint.strokeWidth / 2
            canvas.drawArc(RectF(inset, inset, width - inset, height - inset), start, sweep, false, paint)
        }
    }
}
