/*
 * Draws a filled five-point star in a settable tint. Its path is built once, at construction, for
 * the given size.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class RailStarView(context: Context, sizePx: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    var tint: Int = Color.WHITE
        set(value) {
            // Redraws only when the colour actually changes; onDraw copies the tint into the
            // paint.
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        // Five-point star on a 24-unit grid, scaled to [sizePx].
        val s = sizePx / 24f
        // The ten vertices alternate between outer points and inner corners. E.g. sizePx 33 gives
        // s = 1.375, which puts the top point at (16.5, 3.575).
        path.moveTo(12f * s, 2.6f * s)
        path.lineTo(14.9f * s, 8.6f * s)
        path.lineTo(21.4f * s, 9.5f * s)
        path.lineTo(16.7f * s, 14.1f * s)
        path.lineTo(17.8f * s, 20.6f * s)
        path.lineTo(12f * s, 17.5f * s)
        path.lineTo(6.2f * s, 20.6f * s)
        path.lineTo(7.3f * s, 14.1f * s)
        path.lineTo(2.6f * s, 9.5f * s)
        path.lineTo(9.1f * s, 8.6f * s)
        path.close()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = tint
        canvas.drawPath(path, paint)
    }
}
