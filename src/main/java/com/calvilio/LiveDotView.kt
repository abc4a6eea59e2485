/*
 * Draws a filled, anti-aliased circle in the live colour, centred, with a radius of half the
 * shorter side; e.g. a 12×8 px view gives radius 4.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class LiveDotView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = RAIL_LIVE_COLOR
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = Math.min(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
    }
}
