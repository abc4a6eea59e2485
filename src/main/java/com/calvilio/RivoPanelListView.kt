/*
 * Shows a window of rows in a vertical RecyclerView, in one of three layouts (group, channel or
 * epg), and keeps it in step with pushes from a bridge. `rows` holds the current window, and
 * `startIndex` gives the absolute index of its first row. The selection and now markers are stored
 * as absolute indices and mapped to local positions through localOf. Gold rows and EPG lines are
 * keyed by row id, resolved through `positionById`. setRows diffs each new window against the
 * current one and sends range and payload notifications, so the marker and EPG setters repaint
 * only the affected rows. Nearly every change ends in forceRelayout, which posts one coalesced
 * measure/layout pass that also scrolls the selected row back into full view.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import kotlin.math.roundToInt

/**
 * Native RecyclerView panel list with group, channel and epg row variants.
 *
 * Rows may be delivered as a window starting at an absolute index; pushes
 * are applied as patches keyed by stable row ids.
 *
 * Bridge methods:
 * - setVariant(variant)
 * - setRows(rows, startIndex): rows, may be a window
 * - setSelectedIndex(abs): where the focus highlight sits
 * - setColActive(bool): focus highlight live vs parked
 * - setGoldId(id): row drawn in gold
 * - setNowIndex(abs): epg variant marks the airing programme (-1 = none)
 * - setNoProgrammeLabel(label)
 * - setEpgLines(lines): per-row EPG for the channel variant, keyed by ids
 */
class RivoPanelListView(context: Context) : FrameLayout(context) {

  /**
   * One row of any variant. `flag` shows the lock glyph in group rows, the favourite star in
   * channel rows and the catch-up glyph in epg rows. `meta` is the number column in channel rows
   * and the time column in epg rows. `id` keys the stable item id, `positionById`, the gold marker
   * and the EPG lines.
   */
  data class Row(
    val id: String,
    val title: String,
    val flag: Boolean,
    val meta: String?,
    val logoUrl: String?,
    val initials: String?
  )

  /**
   * EPG for one channel row, matched to it by `id`. A null `now` shows noProgrammeLabel and hides
   * the track. `pct` is clamped to 0..100 when bound. A null `next` leaves the line blank.
   */
  data class EpgLine(
    val id: String,
    val now: String?,
    val pct: Int,
    val next: String?
  )

  private val layoutManager =
    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
  private val adapter = PanelAdapter()
  /**
   * The recycler takes no focus, either itself or through its children. With no item animator,
   * range and payload changes apply at once, so the posted relayout sees final positions.
   */
  private val recyclerView = RecyclerView(context).apply {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    layoutManager = this@RivoPanelListView.layoutManager
    adapter = this@RivoPanelListView.adapter
    isFocusable = false
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    itemAnimator = null
    setHasFixedSize(true)
    setItemViewCacheSize(24)
  }

  /**
   * Unknown variant strings fall back to the group view type and row height, but bindBase then
   * sets only the background.
   */
  private var variant = VARIANT_GROUP
  private val rows = mutableListOf<Row>()
  private val epgById = mutableMapOf<String, EpgLine>()
  // Secondary index over `rows` (id -> local position) so patches by id
  // resolve without scanning the list.
  private val positionById = HashMap<String, Int>()
  /**
   * Starts at Int.MIN_VALUE, so the first version offered is accepted unless it is that exact
   * value.
   */
  private var epgLinesVersion = Int.MIN_VALUE
  private var rowsVersion = Int.MIN_VALUE
  private var goldId: String? = null
  /**
   * Absolute index of rows[0]; local = abs - startIndex.
   */
  private var startIndex = 0
  /**
   * selectedAbs and nowAbs are absolute, and their -Local twins are positions inside `rows`. The
   * selection clamps to the window edge, but now does not. Example: start 100 with 50 rows and
   * both at 160 gives selectedLocal 49 and nowLocal -1.
   */
  private var selectedAbs = -1
  private var selectedLocal = -1
  private var nowAbs = -1
  private var nowLocal = -1
  private var colActive = false
  private var noProgrammeLabel = ""

  // Recycler height cap in dp. 0 = no cap (match parent).
  private var bandHeightDp = 0

  // Layout/measure only where the size actually changed, plus a
  // single coalesced pass via post().
  private var lastLaidOutWidth = -1
  private var lastLaidOutHeight = -1
  /**
   * Measures and lays this view out again at its current bounds, then records that size so
   * requestLayout stops scheduling passes for it. It returns early while the view has no size.
   */
  private val measureAndLayout = Runnable {
    if (width <= 0 || height <= 0) return@Runnable
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
    lastLaidOutWidth = width
    lastLaidOutHeight = height
    // Records only the first relayout after a reset; probeRelayoutMs stays set until dispatchDraw
    // logs it.
    if (probeResetAt != 0L && probeRelayoutMs < 0) {
      probeRelayoutMs = SystemClock.uptimeMillis() - probeResetAt
    }
    // Keep the selected row fully visible after the relayout; the centring scroll is laid out
    // by one more pass here, as no parent pass follows.
    if (selectedLocal >= 0 &&
      (selectedLocal < layoutManager.findFirstCompletelyVisibleItemPosition() ||
        selectedLocal > layoutManager.findLastCompletelyVisibleItemPosition())
    ) {
      // Runs only when the selected row is cut off or off screen, so a row that is already fully
      // visible does not jump.
      centerOn(selectedLocal, false)
      measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      )
      layout(left, top, right, bottom)
    }
  }

  // One-shot perf probe: time from the last reset to the first relayout
  // and to the first draw, logged once on that draw.
  private var probeResetAt = 0L
  private var probeRelayoutMs = -1L
  private var probeRowCount = 0

  init {
    addView(recyclerView)
  }

  // Focus watchdog attached to this view; the panel never asks it to recover.
  private val focusWatchdog = RivoFocusWatchdog(this, { false })

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  /**
   * Returns true and stores the version when it differs from the last one, whether higher or
   * lower; an identical version returns false.
   */
  fun acceptEpgLinesVersion(version: Int): Boolean {
    if (version == epgLinesVersion) return false
    epgLinesVersion = version
    return true
  }

  fun acceptRowsVersion(version: Int): Boolean {
    if (version == rowsVersion) return false
    rowsVersion = version
    return true
  }

  /** Height cap for the recycler in dp; takes effect at the next onLayout. */
  fun setBandHeight(value: Int) {
    // Changes the value and calls requestLayout only when it differs, so repeated pushes of the
    // same height cost nothing.
    if (value == bandHeightDp) return
    bandHeightDp = value
    requestLayout()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val w = right - left
    val h = bottom - top
    if (w <= 0 || h <= 0) return

    // Example: h 600px, band 200dp at density 2 gives min(600, 400) = 400. A band of 0 fills all
    // 600. The recycler is always pinned to the top.
    val childH = if (bandHeightDp > 0) minOf(h, dp(bandHeightDp)) else h
    recyclerView.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY)
    )
    recyclerView.layout(0, 0, w, childH)
  }

  // ---- position mapping ------------------------------------------------

  private fun localOf(abs: Int, clampToEdge: Boolean): Int {
    // Returns -1 for a negative index or an empty window. With clamping, an index past either edge
    // maps to the nearest row; without it, the result is -1.
    if (abs < 0 || rows.isEmpty()) return -1
    val local = abs - startIndex
    if (local in rows.indices) return local
    return if (clampToEdge) local.coerceIn(0, rows.size - 1) else -1
  }

  // ---- bridge surface --------------------------------------------------

  fun setVariant(next: String) {
    // Rows are kept; notifyDataSetChanged makes the adapter rebuild every holder, since the view
    // type follows the variant.
    if (next == variant) return
    variant = next
    adapter.notifyDataSetChanged()
    forceRelayout()
  }

  private fun forceRelayout() {
    // Removing before posting leaves at most one pending pass however many setters run in the same
    // frame.
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * Applies a new row window:
   * - same start and equal rows -> "noop";
   * - overlapping windows whose shared rows keep their ids are patched in
   *   place: rows added at the head only -> "head-insert", at the tail only
   *   -> "tail-insert", no shift -> "patch", any other shift -> "slide";
   * - anything else -> "reset".
   */
  fun setRows(next: List<Row>, nextStart: Int): String {
    // Example: current start 10 with 5 rows, next start 8 with 6 rows. Then lo 10, hi 14, four
    // shared rows; added 2 and addedTail -1. Two rows are inserted at the head and one is cut from
    // the tail, giving "slide".
    if (nextStart == startIndex && next == rows) return "noop"
    // An empty current or next window always takes the reset path.
    if (rows.isNotEmpty() && next.isNotEmpty()) {
      val base = nextStart
      val prev = startIndex
      val lo = maxOf(prev, base)
      val hi = minOf(prev + rows.size, base + next.size)
      // Windows with no shared absolute index cannot be patched.
      if (hi <= lo) return resetRows(next, nextStart)
      val overlapChanges = mutableListOf<Int>()
      for (i in 0 until hi - lo) {
        val prevRow = rows[lo - prev + i]
        val nextIndex = lo - base + i
        val nextRow = next[nextIndex]
        // Any id mismatch in the shared range means the rows were reordered or replaced, so the
        // whole window is reset.
        if (prevRow.id != nextRow.id) return resetRows(next, nextStart)
        // Indices are in next's coordinates. After the head and tail edits, `rows` lines up with
        // `next`, so they are also the final local positions.
        if (prevRow != nextRow) overlapChanges.add(nextIndex)
      }
      val added = prev - base
      val addedTail = base + next.size - (prev + rows.size)
      // Ids under the selection and now markers are captured before shifting, so rederiveMarkers
      // can tell whether different rows ended up under them.
      val marker = rows.getOrNull(selectedLocal)?.id
      val nowMarker = rows.getOrNull(nowLocal)?.id
      if (added > 0) {
        rows.addAll(0, next.subList(0, added))
        adapter.notifyItemRangeInserted(0, added)
      } else if (added < 0) {
        // A negative `added` means the new window starts later, so that many rows leave the head.
        rows.subList(0, -added).clear()
        adapter.notifyItemRangeRemoved(0, -added)
      }
      if (addedTail > 0) {
        val old = rows.size
        rows.addAll(next.subList(next.size - addedTail, next.size))
        adapter.notifyItemRangeInserted(old, addedTail)
      } else if (addedTail < 0) {
        // `cut` is measured after the head edit, so it indexes the already-shifted list.
        val cut = rows.size + addedTail
        rows.subList(cut, rows.size).clear()
        adapter.notifyItemRangeRemoved(cut, -addedTail)
      }
      startIndex = nextStart
      // A pure tail append leaves existing positions valid, so only new ids are indexed. Any head
      // change or tail cut rebuilds the map, which also drops ids that left.
      if (added == 0 && addedTail > 0) {
        for (i in rows.size - addedTail until rows.size) {
          positionById[rows[i].id] = i
        }
      } else if (added != 0 || addedTail != 0) {
        positionById.clear()
        rows.forEachIndexed { i, row -> positionById[row.id] = i }
      }
      // Changed rows are rebound through the base payload only; their EPG lines are left as they
      // are.
      for (i in overlapChanges) {
        rows[i] = next[i]
        adapter.notifyItemChanged(i, PAYLOAD_BASE)
      }
      val shifted = added != 0 || addedTail != 0
      if (shifted) rederiveMarkers(marker, nowMarker)
      if (shifted || overlapChanges.isNotEmpty()) forceRelayout()
      // A head trim, or insertions at both ends, count as "slide". An unchanged span with only
      // content changes counts as "patch".
      return when {
        added > 0 && addedTail == 0 -> "head-insert"
        added == 0 && addedTail > 0 -> "tail-insert"
        !shifted -> "patch"
        else -> "slide"
      }
    }
    return resetRows(next, nextStart)
  }

  /**
   * Replaces everything and starts the perf probe. Clamping keeps the selection on a row whenever
   * the new window is not empty.
   */
  private fun resetRows(next: List<Row>, nextStart: Int): String {
    rows.clear()
    rows.addAll(next)
    startIndex = nextStart
    positionById.clear()
    rows.forEachIndexed { i, row -> positionById[row.id] = i }
    // Drop EPG lines for rows that are no longer present.
    epgById.keys.retainAll(next.asSequence().map { it.id }.toHashSet())
    selectedLocal = localOf(selectedAbs, true)
    nowLocal = localOf(nowAbs, false)
    probeResetAt = SystemClock.uptimeMillis()
    probeRelayoutMs = -1
    probeRowCount = rows.size
    adapter.notifyDataSetChanged()
    forceRelayout()
    // Scroll back to the selected row in the new window.
    centerOn(selectedLocal, false)
    return "reset"
  }

  /**
   * Example: a head insert of 2 moves start from 10 to 8. With selectedAbs 12, the local index
   * goes from 2 to 4 on the same id, so no repaint happens. If a different id lands under the
   * marker, its old row (if still present) and the new row are rebound.
   */
  private fun rederiveMarkers(prevSelectedId: String?, prevNowId: String?) {
    selectedLocal = localOf(selectedAbs, true)
    nowLocal = localOf(nowAbs, false)
    if (rows.getOrNull(selectedLocal)?.id != prevSelectedId) {
      patchRowById(prevSelectedId)
      patchRow(selectedLocal)
    }
    if (rows.getOrNull(nowLocal)?.id != prevNowId) {
      patchRowById(prevNowId)
      patchRow(nowLocal)
    }
    centerOn(selectedLocal, false)
  }

  /**
   * The highlight repaints only when the local position moves. An index outside the window still
   * clamps onto the edge row.
   */
  fun setSelectedIndex(next: Int) {
    if (next == selectedAbs) return
    selectedAbs = next
    val prevLocal = selectedLocal
    selectedLocal = localOf(next, true)
    if (selectedLocal != prevLocal) {
      patchRow(prevLocal)
      patchRow(selectedLocal)
    }
    centerOn(selectedLocal, false)
    forceRelayout()
  }

  /**
   * Only the selected row switches between the active and the parked focus pill.
   */
  fun setColActive(next: Boolean) {
    if (next == colActive) return
    colActive = next
    patchRow(selectedLocal)
    forceRelayout()
  }

  /**
   * Gold follows an id rather than a position, so it survives window shifts. patchRowById ignores
   * null and ids outside the window.
   */
  fun setGoldId(next: String?) {
    if (next == goldId) return
    val prevId = goldId
    goldId = next
    patchRowById(prevId)
    patchRowById(next)
    forceRelayout()
  }

  /**
   * The now marker is not clamped; outside the window it marks no row.
   */
  fun setNowIndex(next: Int) {
    if (next == nowAbs) return
    nowAbs = next
    val prevLocal = nowLocal
    nowLocal = localOf(next, false)
    if (nowLocal != prevLocal) {
      patchRow(prevLocal)
      patchRow(nowLocal)
      forceRelayout()
    }
  }

  /**
   * No rows are rebound. The label shows up on the next bind of a row whose EPG has a null `now`.
   */
  fun setNoProgrammeLabel(next: String) {
    if (next == noProgrammeLabel) return
    noProgrammeLabel = next
  }

  /**
   * Two passes. The first drops lines whose ids are absent from `next`, and the second stores new
   * or changed lines. Each pass repaints only visible rows through the EPG payload. Lines for ids
   * outside the window are kept but not bound. If `next` holds duplicate ids, the later line wins.
   */
  fun setEpgLines(next: List<EpgLine>) {
    var dirty = false
    // The set replaces the whole set, so lines for ids it no longer carries are dropped.
    val ids = next.mapTo(HashSet()) { it.id }
    for (id in epgById.keys.filter { it !in ids }) {
      epgById.remove(id)
      val pos = positionById[id] ?: continue
      adapter.notifyItemChanged(pos, PAYLOAD_EPG)
      dirty = true
    }
    for (line in next) {
      if (epgById[line.id] == line) continue
      epgById[line.id] = line
      val pos = positionById[line.id] ?: continue
      adapter.notifyItemChanged(pos, PAYLOAD_EPG)
      dirty = true
    }
    if (dirty) forceRelayout()
  }

  // ---- adapter + view recycling ---------------------------------------

  private fun patchRow(position: Int) {
    // Ignores -1 and stale positions, so callers can pass an unset marker.
    if (position in rows.indices) adapter.notifyItemChanged(position, PAYLOAD_BASE)
  }

  private fun patchRowById(id: String?) {
    if (id == null) return
    val pos = positionById[id] ?: return
    adapter.notifyItemChanged(pos, PAYLOAD_BASE)
  }

  /**
   * Example: a 600px recycler with channel rows of 66dp at density 2 (132px) gives an offset of
   * 300 - 132 = 168px, so the row sits just above the middle.
   */
  private fun centerOn(position: Int, smooth: Boolean) {
    if (position < 0 || rows.isEmpty()) return
    // Top offset: half the recycler height minus one row, falling back to
    // this view's height until the recycler has been measured.
    val rowHeight = dp(rowHeightDp())
    val rvHeight = if (recyclerView.height > 0) recyclerView.height else height
    val offset = (rvHeight / 2 - rowHeight).coerceAtLeast(0)
    val target = position.coerceIn(0, rows.size - 1)
    layoutManager.scrollToPositionWithOffset(target, offset)
  }

  // Row heights per variant: group 40, epg 38, channel 66.
  private fun rowHeightDp(): Int = when (variant) {
    VARIANT_GROUP -> GRP_ROW_H_DP
    VARIANT_CHANNEL -> CH_ROW_H_DP
    VARIANT_EPG -> EPG_ROW_H_DP
    else -> GRP_ROW_H_DP
  }

  // ---- row views --------------------------------------------------------

  private inner class Holder(
    val root: LinearLayout,
    val title: TextView,
    val flagView: View? = null,
    val number: TextView? = null,
    val logoFrame: FrameLayout? = null,
    val logo: ImageView? = null,
    val initialsView: TextView? = null,
    val nowTitle: TextView? = null,
    val track: ProgressTrackView? = null,
    val nextLine: TextView? = null,
    val favStar: RivoStarView? = null,
    val goldDot: View? = null,
    // EPG variant only: start-time column.
    val timeView: TextView? = null,
    val archiveGlyph: CatchupGlyphView? = null
  ) : RecyclerView.ViewHolder(root)

  /**
   * View types and holders follow the current variant. Item ids come from hashing row ids, so rows
   * that shift keep their holders.
   */
  private inner class PanelAdapter : RecyclerView.Adapter<Holder>() {
    init {
      setHasStableIds(true)
    }

    override fun getItemCount() = rows.size
    override fun getItemId(position: Int): Long = stableId(rows[position].id)
    /**
     * The type depends only on the variant, so every item in a list shares one type.
     */
    override fun getItemViewType(position: Int): Int = when (variant) {
      VARIANT_CHANNEL -> 1
      VARIANT_EPG -> 2
      else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = when (viewType) {
      1 -> createChannelHolder()
      2 -> createEpgHolder()
      else -> createGroupHolder()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      bindBase(holder, position)
      // A full bind paints the base row, and only channel rows get EPG lines.
      if (variant == VARIANT_CHANNEL) bindEpg(holder, rows[position].id)
    }

    // Payload binds: a focus/selection push repaints in place instead of
    // dropping the view along with the bound logo — no flicker, no reload.
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
      // RecyclerView passes empty payloads when it needs a full bind.
      if (payloads.isEmpty()) return onBindViewHolder(holder, position)
      if (payloads.contains(PAYLOAD_BASE)) bindBase(holder, position)
      // EPG payloads for a non-channel variant are dropped, since those holders have no EPG views.
      if (payloads.contains(PAYLOAD_EPG) && variant == VARIANT_CHANNEL) {
        bindEpg(holder, rows[position].id)
      }
    }

    /**
     * Cancels any pending logo load and blanks the image, so a reused holder cannot show the
     * previous row's logo.
     */
    override fun onViewRecycled(holder: Holder) {
      super.onViewRecycled(holder)
      holder.logo?.apply {
        Glide.with(this).clear(this)
        setImageDrawable(null)
      }
    }
  }

  /**
   * Catch-up marker: a dashed ring with a filled play triangle. Example: a 13dp box at density 2
   * is 26px, giving a 2.6px stroke and dashes of 6.24px on and 4.16px off.
   */
  private class CatchupGlyphView(context: Context) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tri = Path()
    var color: Int = GOLD
      set(value) {
        if (field == value) return
        field = value
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      val s = width.toFloat()
      val h = height.toFloat()
      stroke.style = Paint.Style.STROKE
      stroke.strokeWidth = s * 0.10f
      stroke.pathEffect = DashPathEffect(floatArrayOf(s * 0.24f, s * 0.16f), 0f)
      stroke.color = color
      // The radius is reduced by the stroke width so the ring stays inside the view bounds.
      canvas.drawCircle(s / 2f, h / 2f, s / 2f - stroke.strokeWidth, stroke)

      fill.style = Paint.Style.FILL
      fill.color = color
      tri.reset()
      tri.moveTo(s * 0.40f, h * 0.32f)
      tri.lineTo(s * 0.40f, h * 0.68f)
      tri.lineTo(s * 0.72f, h * 0.50f)
      tri.close()
      canvas.drawPath(tri, fill)
    }
  }

  /**
   * Group row: a weighted title that fills the space, then the lock glyph, hidden until bindBase
   * sees `flag`.
   */
  private fun createGroupHolder(): Holder {
    val root = rowRoot(GRP_ROW_H_DP, 10)
    val title = TextView(context).apply {
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
        marginEnd = dp(8)
      }
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      textSize = 13f
      typeface = RivoFonts.bodyWeight(context, 600)
      setTextColor(SECONDARY)
    }
    val lock = LockGlyphView(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(12), dp(12))
      visibility = View.GONE
    }
    root.addView(title)
    root.addView(lock)
    return Holder(root, title, flagView = lock)
  }

  /**
   * Channel row: number column, framed logo box, info column (title with star, now line, progress
   * track, next line) and the gold dot. Every optional view starts hidden.
   */
  private fun createChannelHolder(): Holder {
    val root = rowRoot(CH_ROW_H_DP, 8)
    val number = TextView(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(30), LayoutParams.WRAP_CONTENT).apply {
        marginEnd = dp(8)
      }
      includeFontPadding = false
      textSize = 12f
      typeface = RivoFonts.mono(context, true)
      gravity = android.view.Gravity.END
      setTextColor(SECONDARY)
    }
    val logoFrame = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(LOGO_BOX_DP), dp(LOGO_BOX_DP))
      // framed badge: 18% radius + 1dp outline
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(LOGO_BOX_DP) * 0.18f
        setColor(LOGO_BG)
        setStroke(dp(1), OUTLINE)
      }
      // Clips the logo and initials to the rounded outline of the background drawable.
      clipToOutline = true
    }
    val logo = ImageView(context).apply {
      // logo fills 82% of the framed box
      layoutParams = FrameLayout.LayoutParams(
        (dp(LOGO_BOX_DP) * 0.82f).roundToInt(),
        (dp(LOGO_BOX_DP) * 0.82f).roundToInt(),
        android.view.Gravity.CENTER
      )
      scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val initials = TextView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER
      )
      includeFontPadding = false
      textSize = 12.24f
      typeface = RivoFonts.display(context)
      setTextColor(GOLD)
      visibility = View.GONE
    }
    logoFrame.addView(logo)
    logoFrame.addView(initials)

    val info = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
        marginStart = dp(8)
      }
    }
    val titleLine = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
      )
    }
    val title = TextView(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
      ).apply { marginEnd = dp(6) }
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      textSize = 13f
      typeface = RivoFonts.bodyWeight(context, 600)
      setTextColor(PRIMARY)
    }
    val favStar = RivoStarView(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(11), dp(11))
      color = GOLD
      visibility = View.GONE
    }
    titleLine.addView(title)
    titleLine.addView(favStar)

    val nowTitle = TextView(context).apply {
      layoutParams =
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(1)
        }
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      textSize = 11f
      setTextColor(SECONDARY)
      text = " " // non-empty so the line keeps its height before EPG lands
    }
    val track = ProgressTrackView(context).apply {
      layoutParams =
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(2)).apply {
          topMargin = dp(3)
        }
    }
    val nextLine = TextView(context).apply {
      layoutParams =
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(3)
        }
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      textSize = 10f
      alpha = 0.85f
      setTextColor(SECONDARY)
      text = " " // non-empty so the line keeps its height before EPG lands
    }
    info.addView(titleLine)
    info.addView(nowTitle)
    info.addView(track)
    info.addView(nextLine)

    // Gold dot marks the gold row.
    val goldDot = View(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginStart = dp(8) }
      background = android.graphics.drawable.GradientDrawable().apply {
        shape = android.graphics.drawable.GradientDrawable.OVAL
        setColor(GOLD)
      }
      visibility = View.GONE
    }

    root.addView(number)
    root.addView(logoFrame)
    root.addView(info)
    root.addView(goldDot)
    return Holder(root, title, number = number, logoFrame = logoFrame, logo = logo, initialsView = initials, nowTitle = nowTitle, track = track, nextLine = nextLine, favStar = favStar, goldDot = goldDot)
  }

  /**
   * Epg row: time column, catch-up glyph, weighted title and the now dot.
   */
  private fun createEpgHolder(): Holder {
    val root = rowRoot(EPG_ROW_H_DP, 8)
    val time = TextView(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(46), LayoutParams.WRAP_CONTENT).apply {
        marginEnd = dp(8)
      }
      includeFontPadding = false
      textSize = 12f
      typeface = RivoFonts.mono(context)
      setTextColor(SECONDARY)
    }
    val archive = CatchupGlyphView(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(13), dp(13)).apply { marginEnd = dp(6) }
      visibility = View.GONE
    }
    val title = TextView(context).apply {
      layoutParams =
        LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      textSize = 13f
      typeface = RivoFonts.bodyWeight(context, 600)
      setTextColor(PRIMARY)
    }
    val goldDot = View(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginStart = dp(6) }
      background = android.graphics.drawable.GradientDrawable().apply {
        shape = android.graphics.drawable.GradientDrawable.OVAL
        setColor(GOLD)
      }
      visibility = View.GONE
    }
    root.addView(time)
    root.addView(archive)
    root.addView(title)
    root.addView(goldDot)
    return Holder(root, title, goldDot = goldDot, timeView = time, archiveGlyph = archive)
  }

  /**
   * Sets the background from the focus state, then the per-variant text, colours and glyphs.
   * Colour priority is active focus first, then gold (or now in epg), then the default. A parked
   * focus keeps the gold or now colour on its faint layer.
   */
  private fun bindBase(holder: Holder, position: Int) {
    val row = rows[position]
    val onFocusRow = position == selectedLocal
    val activeFocus = onFocusRow && colActive
    val parkedFocus = onFocusRow && !colActive
    holder.root.background = when {
      activeFocus -> rounded(FOCUS, 8)
      // Parked focus: faint white layer while the column is inactive.
      parkedFocus -> rounded(PARKED, 8)
      else -> null
    }
    when (variant) {
      VARIANT_GROUP -> {
        val isGold = row.id == goldId
        holder.title.text = row.title
        holder.title.setTextColor(
          when {
            activeFocus -> INK
            isGold -> GOLD
            else -> SECONDARY
          }
        )
        // The lock shows on `flag` and turns ink-coloured on the active focus pill.
        holder.flagView?.visibility = if (row.flag) View.VISIBLE else View.GONE
        (holder.flagView as? LockGlyphView)?.color = if (activeFocus) INK else SECONDARY
      }
      VARIANT_CHANNEL -> {
        val isGold = row.id == goldId
        holder.number?.text = row.meta ?: ""
        holder.number?.setTextColor(
          when {
            activeFocus -> INK_DIM
            isGold -> GOLD
            else -> SECONDARY
          }
        )
        holder.title.text = row.title
        holder.title.setTextColor(
          when {
            activeFocus -> INK // title ink on the focus pill
            isGold -> GOLD
            else -> PRIMARY
          }
        )
        holder.favStar?.visibility = if (row.flag) View.VISIBLE else View.GONE
        holder.favStar?.color = if (activeFocus) INK else GOLD
        holder.goldDot?.visibility = if (isGold) View.VISIBLE else View.GONE
        // EPG lines switch to dimmed ink on the focus pill.
        holder.nowTitle?.setTextColor(if (activeFocus) INK_DIM else SECONDARY)
        holder.nextLine?.setTextColor(if (activeFocus) INK_DIM else SECONDARY)
        holder.track?.focused = activeFocus
        // Runs on every base bind, including the payload binds sent by selection and gold changes.
        loadLogo(holder, row)
      }
      VARIANT_EPG -> {
        // An epg row outside the window never matches, because nowLocal is -1 there.
        val isNow = position == nowLocal
        holder.timeView?.text = row.meta ?: ""
        holder.timeView?.setTextColor(
          when {
            activeFocus -> INK_DIM // dimmed ink on the focus pill
            isNow -> GOLD // the airing programme's start time
            else -> SECONDARY
          }
        )
        holder.archiveGlyph?.visibility = if (row.flag) View.VISIBLE else View.GONE
        holder.archiveGlyph?.color = if (activeFocus) INK else GOLD
        holder.title.text = row.title
        holder.title.setTextColor(
          when {
            activeFocus -> INK
            isNow -> GOLD
            else -> PRIMARY
          }
        )
        // Dot marks the airing programme.
        holder.goldDot?.visibility = if (isNow) View.VISIBLE else View.GONE
      }
    }
  }

  /**
   * With no line, the now and next texts are blanked and the track hidden. Example: pct 130 draws
   * as 100, and -5 as 0; a null `now` hides the track whatever pct is.
   */
  private fun bindEpg(holder: Holder, rowId: String) {
    val epg = epgById[rowId]
    if (epg == null) {
      holder.nowTitle?.text = " "
      holder.track?.progress = -1
      holder.nextLine?.text = " "
    } else {
      holder.nowTitle?.text = epg.now ?: noProgrammeLabel
      holder.track?.progress = if (epg.now == null) -1 else epg.pct.coerceIn(0, 100)
      holder.nextLine?.text = epg.next ?: " "
    }
  }

  /**
   * When artUrl returns null, any request is cleared and the placeholder is shown. Otherwise the
   * placeholder is cleared and Glide loads into the view. The initials view is hidden on both
   * paths.
   */
  private fun loadLogo(holder: Holder, row: Row) {
    val logo = holder.logo ?: return
    val url = RivoArtPlaceholder.artUrl(row.logoUrl)
    if (url == null) {
      Glide.with(logo).clear(logo)
      holder.initialsView?.visibility = View.GONE
      RivoArtPlaceholder.show(logo)
      return
    }
    holder.initialsView?.visibility = View.GONE
    // Reapply the logo's FIT_CENTER scale type on every load.
    RivoArtPlaceholder.clear(logo, ImageView.ScaleType.FIT_CENTER)
    // Proxied URLs are wrapped in a GlideUrl to send the WebP Accept header; other URLs load as
    // plain strings.
    val model: Any = if (url.contains("/img?u=")) {
      GlideUrl(
        url,
        LazyHeaders.Builder().addHeader("Accept", WEBP_ACCEPT).build()
      )
    } else url
    // Decoded at the displayed 36dp box size; the resized result is disk-cached.
    Glide.with(logo)
      .load(model)
      .override(dp(LOGO_BOX_DP), dp(LOGO_BOX_DP))
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .dontAnimate()
      .listener(RivoArtPlaceholder.failureListener(logo))
      .into(logo)
  }

  // ---- drawing helpers --------------------------------------------------

  // Padlock glyph: stroked shackle arc over a filled rounded body.
  private class LockGlyphView(context: Context) : View(context) {
    /**
     * The arc takes the upper half (start 180°, sweep 180°) of an oval spanning 24–76% of the
     * width and 0–62% of the height. The body runs from 48% of the height to the bottom.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var color: Int = SECONDARY
      set(value) {
        if (field == value) return
        field = value
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      val s = width.toFloat()
      val h = height.toFloat()
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = h * 0.125f
      paint.color = color
      canvas.drawArc(s * 0.24f, 0f, s * 0.76f, h * 0.62f, 180f, 180f, false, paint)
      paint.style = Paint.Style.FILL
      canvas.drawRoundRect(s * 0.09f, h * 0.48f, s * 0.91f, h, h * 0.14f, h * 0.14f, paint)
    }
  }

  // Thin rounded EPG progress bar.
  private class ProgressTrackView(context: Context) : View(context) {
    /**
     * Redraws only when `focused` or `progress` actually changes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var focused = false
      set(value) {
        if (field == value) return
        field = value
        invalidate()
      }
    // -1 = hidden (no EPG), 0..100 = fill percentage.
    var progress = -1
      set(value) {
        if (field == value) return
        field = value
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      val r = height / 2f
      paint.color = if (focused) TRACK_FOCUSED else TRACK
      canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
      if (progress >= 0) {
        paint.color = if (focused) INK_DIM else GOLD
        // Example: a 200px width at progress 40 fills 80px. At 0, the fill is a zero-width rect.
        canvas.drawRoundRect(0f, 0f, width * (progress / 100f), height.toFloat(), r, r, paint)
      }
    }
  }

  /**
   * Every row root has a fixed height in dp, so all rows of one variant match the height centerOn
   * assumes.
   */
  private fun rowRoot(heightDp: Int, padHDp: Int): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(heightDp))
      setPadding(dp(padHDp), 0, dp(padHDp), 0)
      isFocusable = false
    }

  /**
   * Builds a new drawable on each call, so each bind gets its own background.
   */
  private fun rounded(color: Int, radiusDp: Int) =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(radiusDp).toFloat()
      setColor(color)
    }

  /**
   * Layout requests arrive through super as usual. The extra posted pass is queued only when the
   * size differs from the last recorded one, which is -1 before the first pass.
   */
  override fun requestLayout() {
    super.requestLayout()
    // Schedule the coalesced pass only when the size differs from the last one.
    if (width != lastLaidOutWidth || height != lastLaidOutHeight) {
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  /**
   * Logs once per reset, and only after the relayout time is recorded. Zeroing probeResetAt stops
   * further logs until the next reset.
   */
  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (probeResetAt != 0L && probeRelayoutMs >= 0) {
      Log.d(
        "tvperf",
        "panel relayout ms=$probeRelayoutMs firstDraw ms=${
          SystemClock.uptimeMillis() - probeResetAt
        } n=$probeRowCount"
      )
      probeResetAt = 0L
    }
  }

  /**
   * Example: 12dp at density 2.625 is 31.5, which rounds to 32px.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

  companion object {
    const val VARIANT_GROUP = "group"
    const val VARIANT_CHANNEL = "channel"
    const val VARIANT_EPG = "epg"

    // Row heights in dp per variant.
    private const val GRP_ROW_H_DP = 40
    private const val EPG_ROW_H_DP = 38
    private const val CH_ROW_H_DP = 66
    private const val LOGO_BOX_DP = 36   // 36×36 framed logo box

    // Payload markers, compared by string equality in the payload bind.
    private const val PAYLOAD_BASE = "base"
    private const val PAYLOAD_EPG = "epg"

    // Accept header for proxied "/img?u=" logo requests: WebP first.
    private const val WEBP_ACCEPT = "image/webp,image/*;q=0.8"

    // FOCUS backs the active focus pill and PARKED the parked one. INK and INK_DIM colour text and
    // glyphs on the active pill.
    private val FOCUS = Color.parseColor("#FFFFFF")
    private val PARKED = Color.argb(26, 255, 255, 255)
    private val INK = Color.parseColor("#111113")
    private val INK_DIM = Color.argb(166, 17, 17, 19)
    private val GOLD = Color.parseColor("#E8B44A")
    private val PRIMARY = Color.parseColor("#F5F5F7")
    private val SECONDARY = Color.parseColor("#9A9AA2")
    private val OUTLINE = Color.argb(36, 255, 255, 255)
    private val LOGO_BG = Color.argb(15, 255, 255, 255)
    // progress track rgba(255,255,255,.14)
    private val TRACK = Color.argb(36, 255, 255, 255)
    private val TRACK_FOCUSED = Color.argb(46, 0, 0, 0)

    // Hashes the UTF-16 code units of the id, and Long multiplication wraps on overflow. Equal ids
    // always give equal item ids.
    private fun stableId(id: String): Long {
      var h = 1469598103934665603L // 64-bit FNV-1a over the row id
      for (ch in id) h = (h xor ch.code.toLong()) * 1099511628211L
      return h
    }
  }
}
