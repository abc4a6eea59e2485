/*
 * Draws a filled, anti-aliased five-pointed star whose outline is defined on a 24-unit grid and
 * scaled to the view's width. Setting color repaints only when the value actually changes.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class RivoStarView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val path = Path()

  var color: Int = GOLD_COLOR
    set(value) {
      if (field == value) return
      field = value
      invalidate()
    }

  override fun onDraw(canvas: Canvas) {
    // Only width sets the scale, so a view that is not square either leaves empty space or clips
    // the star. With width 48 the scale is 2, and the top point lands at (24, 5.2).
    val scale = width / 24f
    // The path is reused across draws and must be reset each time, or every frame would add
    // another outline to it.
    path.reset()
    path.moveTo(12f * scale, 2.6f * scale)
    path.lineTo(14.9f * scale, 8.6f * scale)
    path.lineTo(21.4f * scale, 9.5f * scale)
    path.lineTo(16.7f * scale, 14.1f * scale)
    path.lineTo(17.8f * scale, 20.6f * scale)
    path.lineTo(12f * scale, 17.5f * scale)
    path.lineTo(6.2f * scale, 20.6f * scale)
    path.lineTo(7.3f * scale, 14.1f * scale)
    path.lineTo(2.6f * scale, 9.5f * scale)
    path.lineTo(9.1f * scale, 8.6f * scale)
    path.close()
    paint.color = color
    canvas.drawPath(path, paint)
  }
}
