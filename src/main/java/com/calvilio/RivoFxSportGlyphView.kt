package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * RivoFxSportGlyphView — draws a sport glyph as native vector paths.
 *
 * Every glyph is laid out on a 24×24 grid and stroked with a width of
 * 2.1 grid units, round caps/joins. The paths are rebuilt whenever the
 * slug or the view size changes, scaled to the view's pixel dimensions,
 * and stroke-rendered in one draw pass. Adding a sport = one new branch
 * in [buildGlyph] that appends to `stroke` / `fill`.
 *
 * Sports supported: icehockey, baseball, volleyball, tennis, f1, mma,
 * handball, rugby, football, americanfootball, basketball, cricket.
 * Any other slug falls back to a generic trophy outline so callers can
 * pass arbitrary sport ids without crashing.
 */
internal class RivoFxSportGlyphView(context: Context) : View(context) {

  /** Sport id, normalised through [rivoCanonicalSport]. */
  var slug: String = ""
    set(value) {
      // Comparing after normalising means two inputs that map to the same id skip the rebuild and
      // redraw.
      val v = rivoCanonicalSport(value)
      if (field == v) return
      field = v
      // Rebuild before invalidate so the next draw sees the new glyph. Before layout this rebuild
      // is a no-op, and onSizeChanged builds it later.
      rebuild()
      invalidate()
    }

  /**
   * Stroke + fill colour. The view applies a single ARGB to every
   * primitive in the glyph, so the host theme picks the colour.
   */
  var tint: Int = GOLD_COLOR
    set(value) {
      // Colour is applied at draw time in onDraw, so a tint change needs only a redraw, not a
      // rebuild.
      if (field == value) return
      field = value
      invalidate()
    }

  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }

  private val stroke = Path()
  private val fill = Path()

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuild()
  }

  private fun rebuild() {
    // The glyph fills the largest square in the top-left corner. A 96×48 view gives scale 2, a 48
    // px glyph and a 4.2 px stroke.
    val scale = min(width, height) / 24f
    // Width and height are 0 before layout. Returning here leaves the paths as they were until
    // onSizeChanged calls again.
    if (scale <= 0f) return
    // Stroke width is 2.1 in grid units of 24 — scale proportionally
    // to the rendered box so it stays crisp at any size.
    strokePaint.strokeWidth = 2.1f * scale
    // The paths are reused across rebuilds, so without these resets the old glyph would stay under
    // the new one.
    stroke.reset()
    fill.reset()
    // Branches draw in 0–24 grid units, and the matrix maps them to pixels once, so no branch
    // deals with view size.
    buildGlyph(slug, stroke, fill)
    val matrix = Matrix().apply { setScale(scale, scale) }
    stroke.transform(matrix)
    fill.transform(matrix)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    strokePaint.color = tint
    fillPaint.color = tint
    canvas.drawPath(stroke, strokePaint)
    // Only f1 and cricket add to the fill path, so other glyphs skip this draw.
    if (!fill.isEmpty) canvas.drawPath(fill, fillPaint)
  }

  /** Build the path data for [slug] inside a 24×24 grid. */
  private fun buildGlyph(slug: String, s: Path, f: Path) {
    // Every branch adds only to the paths it is given. The else branch runs for any slug not
    // listed, including the empty default.
    when (slug) {
      "americanfootball" -> run {
        // Ball outline with a diagonal seam and a cross of laces
        s.addCircle(12f, 12f, 7.5f, Path.Direction.CW)
        s.moveTo(9.5f, 9.5f); s.lineTo(14.5f, 14.5f)
        s.moveTo(9f, 12f); s.lineTo(15f, 12f)
        s.moveTo(12f, 9f); s.lineTo(12f, 15f)
        return
      }
      "basketball" -> run {
        // Ball outline, cross seams and two curved side seams
        s.addCircle(12f, 12f, 9f, Path.Direction.CW)
        s.moveTo(3f, 12f); s.lineTo(21f, 12f)
        s.moveTo(12f, 3f); s.lineTo(12f, 21f)
        s.moveTo(5.7f, 5.7f); s.cubicTo(8.7f, 8.4f, 8.7f, 15.6f, 5.7f, 18.3f)
        s.moveTo(18.3f, 5.7f); s.cubicTo(15.3f, 8.4f, 15.3f, 15.6f, 18.3f, 18.3f)
        return
      }
      "baseball" -> run {
        // Ball with curved seams (the C-shapes that make a baseball read)
        s.addCircle(9f, 9f, 5.4f, Path.Direction.CW)
        s.moveTo(6.2f, 5.4f); s.cubicTo(7.6f, 6.4f, 8.2f, 7.6f, 8.2f, 9f)
        s.moveTo(11.8f, 5.4f); s.cubicTo(10.4f, 6.4f, 9.8f, 7.6f, 9.8f, 9f)
        // Bat handle down-right
        s.moveTo(12.6f, 12.6f); s.lineTo(20f, 20f)
        s.moveTo(18.4f, 18.2f); s.lineTo(20.6f, 16f)
        return
      }
      "icehockey" -> run {
        // Crossed sticks meeting near the centre + puck
        s.moveTo(5f, 3f); s.lineTo(11.2f, 14.6f)
        s.moveTo(19f, 3f); s.lineTo(12.8f, 14.6f)
        s.addOval(RectF(7.4f, 17.1f, 16.6f, 20.9f), Path.Direction.CW)
        return
      }
      "football" -> run {
        s.addCircle(12f, 12f, 9f, Path.Direction.CW) // outer ball
        // Central pentagon with seams out to the rim
        s.moveTo(12f, 7.6f); s.lineTo(15.7f, 10.3f); s.lineTo(14.3f, 14.6f); s.lineTo(9.7f, 14.6f); s.lineTo(8.3f, 10.3f); s.close()
        s.moveTo(12f, 7.6f); s.lineTo(12f, 3.2f)
        s.moveTo(15.7f, 10.3f); s.lineTo(19.9f, 9.1f)
        s.moveTo(14.3f, 14.6f); s.lineTo(16.9f, 18.1f)
        s.moveTo(9.7f, 14.6f); s.lineTo(7.1f, 18.1f)
        s.moveTo(8.3f, 10.3f); s.lineTo(4.1f, 9.1f)
        return
      }
      "f1" -> run {
        // Waving checkered flag on a pole
        s.moveTo(5f, 21f); s.lineTo(5f, 4f)
        s.moveTo(5f, 4.6f); s.cubicTo(8.6f, 2.7f, 11.6f, 6.1f, 19f, 4f)
        s.lineTo(19f, 13.6f); s.cubicTo(11.6f, 15.7f, 8.6f, 12.3f, 5f, 14.2f); s.close()
        // Checker cells
        val cell = 2.5f
        // Four 2.5-unit cells, offset by row, give the checker pattern.
        f.addRect(8f, 6.4f, 8f + cell, 6.4f + cell, Path.Direction.CW)
        f.addRect(13.2f, 7f, 13.2f + cell, 7f + cell, Path.Direction.CW)
        f.addRect(10.6f, 9.6f, 10.6f + cell, 9.6f + cell, Path.Direction.CW)
        f.addRect(15.8f, 10.2f, 15.8f + cell, 10.2f + cell, Path.Direction.CW)
        return
      }
      "mma" -> run {
        // Boxing glove silhouette: thumb-tab + cuff at left, round closure on right
        s.moveTo(6.5f, 10f)
        s.lineTo(6.5f, 8.5f)
        // The arc's centre is (11, 8.5) with radius 4.5, so it starts at the current point (6.5,
        // 8.5) and ends at (11, 4) without a joining line.
        s.arcTo(RectF(6.5f, 4f, 15.5f, 13f), 180f, 90f)
        s.lineTo(13f, 4f)
        // Centre (13, 8.5): it starts at (13, 4), where the lineTo ended, and ends at (17.5, 8.5).
        s.arcTo(RectF(8.5f, 4f, 17.5f, 13f), 270f, 90f)
        s.lineTo(17.5f, 10f)
        s.moveTo(6.5f, 10f); s.lineTo(17.5f, 10f)
        s.lineTo(17.5f, 13.5f)
        // Centre (12, 13.5), radius 5.5: the arc runs from (17.5, 13.5) round the bottom to (6.5,
        // 13.5). Close returns to (6.5, 10).
        s.arcTo(RectF(6.5f, 8f, 17.5f, 19f), 0f, 180f)
        s.close()
        // Stitched seam
        s.moveTo(10.2f, 10f); s.lineTo(10.2f, 13f)
        return
      }
      "cricket" -> run {
        // Bat blade: long strip from bottom-left to top-right with handle
        s.moveTo(5f, 19f); s.lineTo(14f, 10f)
        s.moveTo(13f, 9f); s.lineTo(16f, 6f)
        // Centre (17, 7), radius ≈1.414: 225° is (16, 6), where the line ended, and the sweep ends
        // at (18, 8).
        s.arcTo(RectF(15.586f, 5.586f, 18.414f, 8.414f), 225f, 180f)
        s.lineTo(15f, 11f); s.close()
        // Filled dot at the bottom of the bat
        f.addCircle(6.5f, 17.5f, 1.6f, Path.Direction.CW)
        // Two stumps with a filled dot at their foot
        s.moveTo(18f, 15f); s.lineTo(18f, 19f)
        s.moveTo(20f, 15f); s.lineTo(20f, 19f)
        f.addCircle(19f, 19f, 1.05f, Path.Direction.CW)
        return
      }
      "rugby" -> run {
        // Rugby ball: ellipse rotated 45°, centered (12,12), rx=5, ry=8.2
        val ball = Path()
        ball.addOval(RectF(7f, 3.8f, 17f, 20.2f), Path.Direction.CW)
        ball.transform(Matrix().apply { setRotate(45f, 12f, 12f) })
        s.addPath(ball)
        s.moveTo(9.5f, 9.5f); s.lineTo(14.5f, 14.5f)
        s.moveTo(14.5f, 9.5f); s.lineTo(9.5f, 14.5f)
        return
      }
      "tennis" -> run {
        // Tennis ball: outer circle + two curved seams
        s.addCircle(12f, 12f, 9f, Path.Direction.CW)
        s.moveTo(5f, 5.6f); s.cubicTo(9.4f, 7.4f, 9.4f, 16.6f, 5f, 18.4f)
        s.moveTo(19f, 5.6f); s.cubicTo(14.6f, 7.4f, 14.6f, 16.6f, 19f, 18.4f)
        return
      }
      "handball" -> run {
        // Ball with two seams + two motion lines at left
        s.addCircle(13.8f, 9.2f, 5.8f, Path.Direction.CW)
        s.moveTo(9.7f, 5.4f); s.cubicTo(12.4f, 7.9f, 15.3f, 7.9f, 17.9f, 5.4f)
        s.moveTo(9.7f, 13f); s.cubicTo(12.4f, 10.5f, 15.3f, 10.5f, 17.9f, 13f)
        s.moveTo(3f, 13.5f); s.lineTo(6.4f, 13.5f)
        s.moveTo(4f, 17.5f); s.lineTo(8.4f, 17.5f)
        return
      }
      "volleyball" -> run {
        // Volleyball: outer circle + three curved seams
        s.addCircle(12f, 12f, 9f, Path.Direction.CW)
        s.moveTo(12f, 3f); s.cubicTo(12.5f, 8f, 9.4f, 11.6f, 3.2f, 12.4f)
        s.moveTo(12.6f, 3f); s.cubicTo(18.4f, 5.2f, 20.7f, 9.6f, 20.2f, 14.8f)
        s.moveTo(3.8f, 15.7f); s.cubicTo(9.4f, 19.1f, 16.2f, 18f, 19.6f, 13.5f)
        return
      }
      // Default trophy fallback
      else -> run {
        s.moveTo(8f, 4f); s.lineTo(16f, 4f); s.lineTo(16f, 8f)
        // Centre (12, 8), radius 4: the arc starts at (16, 8), where the line ended, and closes
        // the cup back to (8, 4).
        s.arcTo(RectF(8f, 4f, 16f, 12f), 0f, 180f)
        s.close()
        s.moveTo(8f, 5f); s.lineTo(4.8f, 5f); s.cubicTo(4.8f, 8f, 6.2f, 9.6f, 8.2f, 9.9f)
        s.moveTo(16f, 5f); s.lineTo(19.2f, 5f); s.cubicTo(19.2f, 8f, 17.8f, 9.6f, 15.8f, 9.9f)
        s.moveTo(12f, 12f); s.lineTo(12f, 16f)
        s.moveTo(8.5f, 20f); s.lineTo(15.5f, 20f)
        s.moveTo(12f, 16f); s.cubicTo(10.6f, 16f, 9.7f, 17f, 9.5f, 20f)
        s.lineTo(14.5f, 20f); s.cubicTo(14.3f, 17f, 13.4f, 16f, 12f, 16f); s.close()
      }
    }
  }
}
