/*
 * Shows poster cards in a d-pad driven RecyclerView grid hosted in a FrameLayout, and reports cell
 * focus, selection, left exit and load-more requests back to React Native as events. Props from
 * the manager arrive through setItems, setColumns and the focus and cover setters. The items list
 * is shared by the adapter, the preloader, the pagination check and the focus helpers. Focus is
 * routed through a pending position: focusCell either focuses a laid-out cell at once, or scrolls
 * to it and lets the child-attach listener deliver focus later. Layout is forced by posted
 * measure-and-layout passes, and onLayout pins the grid to a one-row band at the bottom of the
 * host.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/** Toggles the title marquee, doing nothing when the selection state and
 *  ellipsize mode already match the requested state. */
fun TextView.setTitleMarquee(on: Boolean) {
    // Returns early only when both the selection and the ellipsize mode already match. A view that
    // is selected but still ellipsized at END falls through and is switched to MARQUEE.
    if (isSelected == on) {
        val wanted = if (on) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        if (ellipsize == wanted) return
    }
    if (on) {
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isSelected = true
    } else {
        isSelected = false
        ellipsize = TextUtils.TruncateAt.END
    }
    // Force a fresh measure + layout at the current bounds so the new
    // ellipsize mode takes effect. Skipped before the first layout.
    val w = width
    val h = height
    if (w > 0 && h > 0) {
        measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        // Lays the view out again at its existing edges, so its position and size stay the same
        // while the text layout is rebuilt.
        layout(left, top, right, bottom)
    }
}

/**
 * D-pad focus grid of poster cards.
 *
 * Focus model:
 *   - The focused card gets a ring on the poster via [FrameLayout.foreground] and a solid caption pill.
 *   - Poster focus lift = scale 1.0→1.08.
 *   - Auto-scroll snaps rows to top-of-viewport.
 */
class RivoFocusGridView(context: Context) : FrameLayout(context) {

  /**
   * Data for one grid cell as decoded by the manager. Equality is structural, and setItems relies
   * on it to detect unchanged lists and prefix appends.
   */
  data class Poster(
    val id: String,
    val posterUrl: String?,
    val title: String,
    val rating: Double?,
    val badge: String?,
  )

  companion object {
    const val EVENT_CELL_FOCUS = "onCellFocus"
    const val EVENT_CELL_SELECT = "onCellSelect"
    const val EVENT_NEED_MORE = "onNeedMore"
    const val EVENT_EXIT_LEFT = "onExitLeft"
    /**
     * Starting span count, also used as the manager's default for the columns prop.
     */
    const val DEFAULT_COLUMNS = 7

    /** Load-more signal threshold from the end of the list. */
    private const val NEED_MORE_THRESHOLD = 210

    /**
     * Rows of extra layout space past the end of the viewport; calculateExtraLayoutSpace
     * multiplies this by the estimated row height.
     */
    private const val EXTRA_ROWS = 3
    /**
     * Poster height is width times this value, so a 128 px wide poster is 192 px tall.
     */
    private const val POSTER_ASPECT = 1.5f

    private const val GRID_PAD_DP = 16
    private const val GRID_GAP_DP = 12
    private const val GRID_ROW_GAP_DP = 24

    /**
     * Caption height and top padding, added to the art height wherever a card height or band
     * height is computed.
     */
    private const val CAPTION_H_DP = 22
    private const val CAPTION_PAD_TOP_DP = 3
    private const val CAPTION_PAD_H_DP = 4
    private const val TITLE_SP = 13f

    private const val POSTER_RADIUS_DP = 10
    private const val RATING_MARGIN_DP = 5
    private const val RATING_PILL_PAD_H_DP = 4
    private const val RATING_PILL_PAD_V_DP = 1
    private const val RATING_STAR_GAP_DP = 2
    private const val RATING_SP = 11f
    private const val BADGE_MARGIN_DP = 6
    private const val BADGE_PAD_H_DP = 5
    private const val BADGE_PAD_V_DP = 1
    private const val BADGE_SP = 10f

    /**
     * Scale a focused card reaches, animated over SCALE_MS milliseconds.
     */
    private const val FOCUS_SCALE = 1.08f
    private const val SCALE_MS = 120L
    private const val RING_W_DP = 2.5f
    private const val CHIP_RADIUS_DP = 6
    /**
     * Delay before the single retry of the entry focus grab.
     */
    private const val FOCUS_RETRY_MS = 64L

    private val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
    private val INK_COLOR       = Color.parseColor("#111113")
    private val GOLD_COLOR      = Color.parseColor("#E8B44A")

    private val TITLE_IDLE_COLOR  = Color.parseColor("#9A9AA2")
    private val CHIP_TEXT_COLOR   = Color.parseColor("#F5F5F7")

    /**
     * Fixed decode size for every poster load and preload, so both build requests of the same
     * size.
     */
    private const val CELL_ART_W = 300
    private const val CELL_ART_H = 450
    /**
     * Minimum current list size for the incremental append path in setItems; smaller lists that
     * change are replaced in full.
     */
    private const val APPEND_MIN_SIZE = 420
    private val PLACEHOLDER_COLOR = Color.parseColor("#1E1E22")

    private const val WEBP_ACCEPT = "image/webp,image/*;q=0.8"
    /**
     * Number of positions ahead of the scroll direction that the preloader fetches.
     */
    private const val PRELOAD_AHEAD = 12
    private const val FADE_MS = 220

    private val RATING_PILL_BG = Color.argb(0x9E, 0, 0, 0)
    private val BADGE_BG       = Color.argb(0xD9, 0, 0, 0)
  }

  // ── Data ──────────────────────────────────────────────────────────────────────
  private val items = mutableListOf<Poster>()
  /**
   * Span count, kept at least 1 by setColumns.
   */
  private var columns = DEFAULT_COLUMNS
  /**
   * Row of the last focused cell; reset to -1 on a full item replacement.
   */
  private var lastSnappedRow = -1
  /**
   * Adapter position waiting for focus once its view attaches, or -1 when nothing is pending.
   */
  private var pendingFocusPos = -1
  /**
   * Item count at which onNeedMore last fired, so one list size produces at most one request; set
   * to -1 after a full replace.
   */
  private var lastNeedMoreCount = -1
  /**
   * Set from the covered prop. While it is true, entry focus and its retry are skipped, and the
   * watchdog reads it through coveredNow.
   */
  private var covered = false

  /**
   * Blocks or restores d-pad focus on the grid's cells. On unblock (and not covered) the last
   * focused cell takes focus again if it is laid out.
   */
  fun setFocusBlocked(blocked: Boolean) {
    // FOCUS_BLOCK_DESCENDANTS keeps every cell from taking focus. FOCUS_AFTER_DESCENDANTS lets the
    // cells take focus, since the RecyclerView itself is not focusable.
    val desired = if (blocked) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
    // Repeating the current state does nothing, so a re-sent prop does not move focus.
    if (recyclerView.descendantFocusability == desired) return
    recyclerView.descendantFocusability = desired
    // Drop focus after blocking descendants, so the window's refocus cannot land on a cell again.
    if (blocked && recyclerView.hasFocus()) recyclerView.clearFocus()
    if (!blocked && !covered && items.isNotEmpty()) {
      // Clamped so a shrunken list still maps to a valid cell. A cell that is not laid out is not
      // focused here.
      val idx = lastFocusedIndex.coerceIn(0, items.size - 1)
      recyclerView.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
    }
  }

  // ── Views ─────────────────────────────────────────────────────────────────────
  private var autoFocusRequested = false
  /**
   * Last accepted focusNonce. 0 is never accepted, so the default prop value triggers nothing.
   */
  private var lastFocusNonce = 0

  /** Index of the last focused cell; used as the entry focus target. */
  private var lastFocusedIndex = 0

  // ── Focus integrity: refocus the last cell when focus is lost while not covered.
  private val focusWatchdog = RivoFocusWatchdog(
    host = this,
    coveredNow = { covered },
    onLost = {
      val last = lastFocusedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
      if (items.isNotEmpty()) focusCell(last)
      items.isNotEmpty()
    },
  )

  /**
   * The watchdog is attached only while the view is in a window. Its onLost callback refocuses
   * lastFocusedIndex, clamped to the list, and reports whether the list had any cell to focus.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    // Detached before the superclass call, so it is released before the view leaves the window.
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  /**
   * One-shot: after the first call, later requests are ignored for the life of this view. The grab
   * is posted so that it runs on a later main-thread pass.
   */
  fun requestFocusPreferred() {
    if (autoFocusRequested) return
    autoFocusRequested = true
    post { grabEntryFocus() }
  }

  /** A fresh non-zero nonce requests entry focus again. */
  fun setFocusNonce(nonce: Int) {
    // For example, nonces 3, 3, 4 trigger a grab for the first 3 and for 4, but not for the
    // repeated 3.
    if (nonce == 0 || nonce == lastFocusNonce) return
    lastFocusNonce = nonce
    post { grabEntryFocus() }
  }

  // One delayed retry of the entry grab. Skipped while covered, hidden, already focused,
  // empty, or blocked.
  private val grabRetry = Runnable {
    if (!covered && recyclerView.isShown && !recyclerView.hasFocus() && items.isNotEmpty()) {
      if (recyclerView.descendantFocusability != FOCUS_BLOCK_DESCENDANTS) focusCell(lastFocusedIndex)
    }
  }

  /** While covered, any pending focus retry is cancelled. */
  fun setCovered(value: Boolean) {
    if (covered == value) return
    // Uncovering does not grab focus here; it only stops suppressing later grabs and retries.
    covered = value
    if (value) recyclerView.removeCallbacks(grabRetry)
  }

  private fun grabEntryFocus() {
    if (covered || items.isEmpty()) return
    // A blocked grid must not steal focus back
    if (recyclerView.descendantFocusability == FOCUS_BLOCK_DESCENDANTS) return
    // Grab now, then retry once after a short delay.
    focusCell(lastFocusedIndex)
    // Removing the retry first keeps at most one queued when grabs arrive in quick succession.
    recyclerView.removeCallbacks(grabRetry)
    recyclerView.postDelayed(grabRetry, FOCUS_RETRY_MS)
  }

  // ── Guards ────────────────────────────────────────────────────────────────────
  private var lastLaidOutWidth = -1
  private var lastLaidOutHeight = -1

  /** Empty disables the overlay. */
  private var debugTag: String = ""

  private val debugPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  fun setDebugTag(value: String) {
    if (value == debugTag) return
    debugTag = value
    // Redraws so the overlay appears or disappears at once.
    invalidate()
  }

  /** On-screen diagnostic overlay, drawn while a debug tag is set. */
  override fun dispatchDraw(canvas: Canvas) {
    // Drawn after the children, so the overlay sits on top of the grid.
    super.dispatchDraw(canvas)
    if (debugTag.isEmpty()) return
    val d = resources.displayMetrics.density
    val lines = listOf(
      "GRID[$debugTag] d=$d cols=$columns items=${items.size}",
      "host ${left},${top}..${right},${bottom} (${width}x${height}px)",
      "band=${oneRowBandPx(width)} rv=${recyclerView.left},${recyclerView.top}..${recyclerView.right},${recyclerView.bottom} kids=${recyclerView.childCount}",
    )
    // Text and line spacing scale with density: at density 2 the text is 20 px and lines are 28 px
    // apart.
    debugPaint.textSize = 10f * d
    val lineH = 14f * d
    var y = lineH
    for (line in lines) {
      debugPaint.color = Color.argb(200, 0, 0, 0)
      // A backing rectangle sized to the measured text width sits behind each line.
      canvas.drawRect(4f * d, y - 11f * d, 8f * d + debugPaint.measureText(line), y + 3f * d, debugPaint)
      debugPaint.color = Color.parseColor("#00FF66")
      canvas.drawText(line, 6f * d, y, debugPaint)
      y += lineH
    }
  }

  /** Forces a measure + layout pass at the current size. */
  private val measureAndLayout = Runnable {
    // Skipped until the host has a real size. On success the size is stored for the dedupe in
    // requestLayout.
    if (width > 0 && height > 0) {
      measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      layout(left, top, right, bottom)
      lastLaidOutWidth = width
      lastLaidOutHeight = height
    }
  }

  /**
   * Every request still goes to the superclass. The stored size starts at -1 and is only written
   * by a pass that ran, so while the view is 0 by 0 every request posts a pass.
   */
  override fun requestLayout() {
    super.requestLayout()
    // Post a forced pass only when the size differs from the last forced pass.
    if (width != lastLaidOutWidth || height != lastLaidOutHeight) {
      // Removing before posting keeps at most one forced pass pending.
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  // ── Layout ────────────────────────────────────────────────────────────────────

  private val fade: DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade(
    DrawableCrossFadeFactory.Builder(FADE_MS).setCrossFadeEnabled(true).build()
  )
  private val gridLayoutManager: FocusGridLayoutManager
  private val recyclerView: RecyclerView

  /**
   * Builds the RecyclerView, wires the layout manager's left-exit callback, the adapter, the
   * preloader and two listeners, then adds the RecyclerView as a child of this host.
   */
  init {
    gridLayoutManager = FocusGridLayoutManager(context, columns)
    recyclerView = RecyclerView(context).apply {
      layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      layoutManager = gridLayoutManager
      // The RecyclerView itself never takes focus; only card roots do.
      isFocusable = false
      descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      // The RecyclerView does not restore focus after a layout; focusCell and the attach listener
      // place it instead.
      setPreserveFocusAfterLayout(false)
      // No item animator, so inserts and full rebinds appear without item animations.
      itemAnimator = null
      // Adapter changes do not resize the RecyclerView; its size comes from onLayout.
      setHasFixedSize(true)
      clipChildren = true
      // Lets cells draw into the padding area instead of being cut at the padded edge.
      clipToPadding = false
      setPadding(dp(GRID_PAD_DP), dp(GRID_PAD_DP), dp(GRID_PAD_DP), dp(GRID_PAD_DP))
      // Keeps up to 56 off-screen card views bound, so scrolling back to them needs no rebind.
      setItemViewCacheSize(56)
      addItemDecoration(GapDecoration(dp(GRID_GAP_DP), dp(GRID_ROW_GAP_DP)))
    }
    clipChildren = true
    gridLayoutManager.onExitLeft = { emitExitLeft() }
    // Stable ids come from getItemId.
    recyclerView.adapter = CardAdapter().also { it.setHasStableIds(true) }
    installPreloader()
    recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
      override fun onChildViewAttachedToWindow(view: View) {
        // Check load-more on every attach (deduped by count), then deliver any pending focus.
        maybeRequestMore()
        if (pendingFocusPos == -1) return
        val h = recyclerView.getChildViewHolder(view) ?: return
        // Only the cell that focusCell asked for matches. Other attaching cells leave the pending
        // position in place.
        if (h.bindingAdapterPosition == pendingFocusPos) {
          pendingFocusPos = -1
          view.requestFocus()
        }
      }
      override fun onChildViewDetachedFromWindow(view: View) {}
    })
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      // Scrolling also re-checks pagination; repeated calls return early until the list size
      // changes.
      override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { maybeRequestMore() }
    })
    addView(recyclerView)
  }

  // ── Public API ────────────────────────────────────────────────────────────────

  /**
   * Glide model for one poster URL. Proxied `/img?u=` URLs get a WebP Accept header via
   * [GlideUrl]; any other URL passes through as a string.
   */
  private fun glideModel(uri: String?): Any? {
    // A null from artUrl gives a null model, which loadPoster treats as no art and the preloader
    // skips.
    val url = RivoArtPlaceholder.artUrl(uri) ?: return null
    return if (url.contains("/img?u=")) GlideUrl(
      url, LazyHeaders.Builder().addHeader("Accept", WEBP_ACCEPT).build()
    ) else url
  }

  /** Loads poster art with a cross-fade; shows the placeholder when there is no URL. */
  private fun loadPoster(imageView: ImageView, url: String?) {
    val model = glideModel(url)
    // With no model, any request on this view is cleared before the placeholder is shown, so a
    // late load cannot replace it.
    if (model == null) {
      Glide.with(imageView).clear(imageView)
      RivoArtPlaceholder.show(imageView)
      return
    }
    // RivoArtPlaceholder.clear is given CENTER_CROP, the same scale type the card sets when it is
    // created.
    RivoArtPlaceholder.clear(imageView, ImageView.ScaleType.CENTER_CROP)
    // Uses the same model, override size and disk strategy as the preload builder, so a preloaded
    // resource can serve this request. Failures go to the listener from RivoArtPlaceholder.
    Glide.with(imageView)
      .load(model)
      .override(CELL_ART_W, CELL_ART_H)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .transition(fade)
      .listener(RivoArtPlaceholder.failureListener(imageView))
      .into(imageView)
  }

  /** Preloads poster art a few cells ahead of the scroll position. */
  private fun installPreloader() {
    // Every preload uses the cell art size, matching loadPoster.
    val sizeProvider = FixedPreloadSizeProvider<Poster>(CELL_ART_W, CELL_ART_H)
    val modelProvider = object : ListPreloader.PreloadModelProvider<Poster> {
      // One Poster per adapter position; positions past the list yield nothing.
      override fun getPreloadItems(position: Int): MutableList<Poster> =
        if (position < items.size) mutableListOf(items[position]) else mutableListOf()

      // A poster without a model returns null and is not preloaded.
      override fun getPreloadRequestBuilder(item: Poster): RequestBuilder<*>? {
        val model = glideModel(item.posterUrl) ?: return null
        return Glide.with(recyclerView)
          .load(model)
          .override(CELL_ART_W, CELL_ART_H)
          .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      }
    }
    // Registered as a scroll listener, so preloading follows scroll events.
    recyclerView.addOnScrollListener(
      RecyclerViewPreloader(Glide.with(recyclerView), modelProvider, sizeProvider, PRELOAD_AHEAD)
    )
  }

  fun setItems(newItems: List<Poster>) {
    // Compares the lists structurally through the data class, so re-sending identical props
    // changes nothing.
    if (newItems == items) return
    // Append case: the list only grew and the old items are an exact prefix of the new ones.
    // Insert just the tail so already-bound cells stay as they are.
    if (items.size >= APPEND_MIN_SIZE && newItems.size > items.size &&
      newItems.subList(0, items.size) == items
    ) {
      // For example, 420 current items and 480 incoming with the same first 420 inserts 60 at
      // position 420. Focus, the pagination dedupe and bound cells stay as they are.
      val start = items.size
      // toList copies the tail, so items does not keep a view onto newItems.
      val tail = newItems.subList(start, newItems.size).toList()
      items.addAll(tail)
      recyclerView.adapter?.notifyItemRangeInserted(start, tail.size)
      return
    }
    // Captured before the list changes, to decide below whether focus follows the new first cell.
    val hadFocus = recyclerView.hasFocus()
    // On a full replacement, the pending focus target and the need-more dedupe belong to the old
    // list, so both are reset.
    pendingFocusPos = -1
    lastNeedMoreCount = -1
    items.clear()
    items.addAll(newItems)
    recyclerView.adapter?.notifyDataSetChanged()
    // Entry focus and the watchdog fall back to the first cell of the new list.
    lastFocusedIndex = 0
    lastSnappedRow = -1
    // When the grid held focus, it moves to the first cell once that is laid out. Otherwise the
    // grid only scrolls to the top.
    if (hadFocus) {
      // Focuses a laid-out first cell directly, or scrolls to it and waits for the attach
      // listener.
      focusCell(0)
    } else {
      recyclerView.scrollToPosition(0)
    }
    // Re-measure after the data change.
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  fun setColumns(n: Int) {
    // Values below 1 become 1.
    val cols = n.coerceAtLeast(1)
    if (cols == columns) return
    columns = cols
    gridLayoutManager.spanCount = cols
    // Bottom padding depends on the card height, which depends on the column count, so it is
    // recomputed now. onLayout computes it again against the band height.
    updateGridPadding(width, height)
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * An index outside the list is clamped. If the target cell is not laid out, it is scrolled into
   * view by a posted pass and focused later by the child-attach listener.
   */
  fun focusCell(index: Int) {
    // With an empty list there is nothing to focus, and no pending position is set.
    if (items.isEmpty()) return
    val idx = index.coerceIn(0, items.size - 1)
    // Returns a holder only for a cell that is currently laid out.
    val holder = recyclerView.findViewHolderForAdapterPosition(idx)
    if (holder != null) {
      pendingFocusPos = -1
      holder.itemView.requestFocus()
    } else {
      // For example, focusCell(500) with 600 items and cell 500 off-screen stores 500, scrolls
      // that cell to the top padding, and the attach listener focuses it when it appears.
      pendingFocusPos = idx
      gridLayoutManager.scrollToPositionWithOffset(idx, dp(GRID_PAD_DP))
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  // ── Scroll / auto-snap ────────────────────────────────────────────────────────

  private fun recordSnappedRow(pos: Int) {
    // For example, position 15 with 7 columns is row 2.
    val cols = columns.coerceAtLeast(1)
    lastSnappedRow = pos / cols
  }

  // ── Grid pagination ───────────────────────────────────────────────────────────

  private fun maybeRequestMore() {
    val total = items.size
    // With 420 items and a threshold of 210, the event fires once the last visible position
    // reaches 210, and not again until the count changes. Lists of 210 or fewer fire as soon as
    // any cell is visible.
    if (total == 0 || total == lastNeedMoreCount) return
    val last = gridLayoutManager.findLastVisibleItemPosition()
    // If nothing is visible yet, the check waits for a later attach or scroll.
    if (last == RecyclerView.NO_POSITION) return
    if (last >= total - NEED_MORE_THRESHOLD) {
      lastNeedMoreCount = total
      emitNeedMore()
    }
  }

  // ── Grid sizing ───────────────────────────────────────────────────────────────

  private fun oneRowBandPx(w: Int): Int {
    // At density 1, width 1000 and 7 columns: art width is (1000 - 32 - 72) / 7 = 128, art height
    // 192, caption 25, and the band is 192 + 25 + 16 + 16 = 249 px.
    val pad = dp(GRID_PAD_DP)
    val gap = dp(GRID_GAP_DP)
    val cols = columns.coerceAtLeast(1)
    val artW = ((w - pad * 2 - gap * (cols - 1)) / cols).coerceAtLeast(1)
    val artH = (artW * POSTER_ASPECT).roundToInt()
    val captionStack = CAPTION_H_DP.dp + CAPTION_PAD_TOP_DP.dp
    return artH + captionStack + pad + pad
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    // A zero or negative size skips layout and leaves the RecyclerView at its previous bounds.
    if (w <= 0 || h <= 0) return
    // Pin the RecyclerView to a one-row band at the bottom: pad for that band, then measure.
    val box = min(oneRowBandPx(w), h)
    updateGridPadding(w, box)
    recyclerView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY))
    // For example, a host 600 px tall with a 249 px band places the RecyclerView from y 351 to
    // 600. A host shorter than the band uses its full height.
    recyclerView.layout(0, h - box, w, h)
  }

  /**
   * Keeps the top padding at GRID_PAD and puts all leftover height below the first row into the
   * bottom padding (at least GRID_PAD).
   */
  private fun updateGridPadding(w: Int, h: Int) {
    // At density 1, width 1000, 7 columns and a 249 px box: card height is 192 + 25 = 217, and the
    // bottom padding is 249 - 217 - 16 = 16 px. In a taller box the extra height goes to the
    // bottom padding.
    if (w <= 0 || h <= 0) return
    val pad = dp(GRID_PAD_DP)
    val gap = dp(GRID_GAP_DP)
    val cols = columns.coerceAtLeast(1)
    val artW = ((w - pad * 2 - gap * (cols - 1)) / cols).coerceAtLeast(1)
    val cardH = (artW * POSTER_ASPECT).roundToInt() + CAPTION_H_DP.dp + CAPTION_PAD_TOP_DP.dp
    val bottom = (h - cardH - pad).coerceAtLeast(pad)
    // Padding is set only when the bottom value changes, since setPadding requests a new layout.
    if (recyclerView.paddingBottom != bottom) recyclerView.setPadding(pad, pad, pad, bottom)
  }

  // ── Events ────────────────────────────────────────────────────────────────────

  private fun emitCellEvent(eventName: String, cellId: String, index: Int) {
    // The cast requires a ReactContext. The dispatcher is looked up by this view's React tag (its
    // id), and a missing dispatcher drops the event.
    val context = context as ReactContext
    val surfaceId = UIManagerHelper.getSurfaceId(context)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, id)
      ?: return
    // The payload carries the cell id and the adapter index.
    dispatcher.dispatchEvent(CellEvent(surfaceId, id, eventName, cellId, index))
  }

  /**
   * Same dispatch path as emitCellEvent, with an empty payload.
   */
  private fun emitExitLeft() {
    val context = context as ReactContext
    val surfaceId = UIManagerHelper.getSurfaceId(context)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, id)
      ?: return
    dispatcher.dispatchEvent(EmptyEvent(surfaceId, id, EVENT_EXIT_LEFT))
  }

  /**
   * Fired from maybeRequestMore at most once per list size.
   */
  private fun emitNeedMore() {
    val context = context as ReactContext
    val surfaceId = UIManagerHelper.getSurfaceId(context)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, id)
      ?: return
    dispatcher.dispatchEvent(EmptyEvent(surfaceId, id, EVENT_NEED_MORE))
  }

  // ── Card state ────────────────────────────────────────────────────────────────

  private fun applyCardState(viewHolder: CardViewHolder, focused: Boolean) {
    // The foreground draws the ring over the poster art without changing its layout.
    viewHolder.artFrame.foreground = if (focused) ringDrawable() else null
    // Caption becomes a solid pill on focus.
    viewHolder.caption.background = if (focused) captionFocusBackground() else null
    // While focused, square off the poster's bottom corners so it meets the caption pill.
    viewHolder.poster.squareBottom = focused
    viewHolder.titleView.setTextColor(if (focused) INK_COLOR else TITLE_IDLE_COLOR)
    // The marquee scrolls a long title only on the focused card.
    viewHolder.titleView.setTitleMarquee(focused)
    // Whole card (poster + pill + title) lifts & scales as one so they stay locked together.
    val scale = if (focused) FOCUS_SCALE else 1f
    // Each call starts a new 120 ms animation from the card's current scale.
    viewHolder.root
      .animate()
      .scaleX(scale)
      .scaleY(scale)
      .setDuration(SCALE_MS)
      .start()
    // A raised z draws the enlarged card over its neighbours.
    viewHolder.root.z = if (focused) 8f else 0f
  }

  /**
   * A new ring is created on every focus change.
   */
  private fun ringDrawable(): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      val r = POSTER_RADIUS_DP.dp.toFloat()
      // Outline only; top corners rounded like the poster.
      cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
      // dpf converts the width, so 2.5 dp at density 1.5 is 3.75 and becomes a 4 px stroke.
      setStroke(RING_W_DP.dpf, FOCUS_RING_COLOR)
    }

  // Solid pill behind the caption text (no background at rest). Bottom corners use the poster radius.
  private fun captionFocusBackground(): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      val r = POSTER_RADIUS_DP.dp.toFloat()
      // The cornerRadii pairs run top-left, top-right, bottom-right, bottom-left, so only the
      // bottom is rounded, mirroring the ring's rounded top.
      cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
      setColor(FOCUS_RING_COLOR)
    }

  /**
   * Rounded chip drawn behind the quality and rating badges.
   */
  private fun chipBackground(color: Int): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = CHIP_RADIUS_DP.dp.toFloat()
      setColor(color)
    }

  private fun dp(value: Int): Int = value.dp

  /**
   * Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, giving 8 px.
   */
  private inline val Int.dp: Int get() = (this * resources.displayMetrics.density).roundToInt()

  private inline val Float.dpf: Int get() = (this * resources.displayMetrics.density).roundToInt()

  // ── Card view holder ──────────────────────────────────────────────────────────

  private class CardViewHolder(
    val root: FrameLayout,
    val artFrame: FrameLayout,
    val poster: RatioImageView,
    val ratingBadge: View,
    val ratingText: TextView,
    val qualityBadge: TextView,
    val caption: LinearLayout,
    val titleView: TextView,
  ) : RecyclerView.ViewHolder(root)

  // ── Adapter ──────────────────────────────────────────────────────────────────

  private inner class CardAdapter : RecyclerView.Adapter<CardViewHolder>() {

    // The stable id is the hash of the poster id, used together with setHasStableIds.
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    // Card tree: a root FrameLayout holds a vertical column. The column holds the art frame
    // (poster, quality badge at top start, rating badge at top end) above the caption strip with
    // its title.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
      val root = FrameLayout(context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only the root is focusable, and not in touch mode, so d-pad focus lands on whole cards.
        isFocusable = true
        isFocusableInTouchMode = false
        clipChildren = false
        clipToPadding = false
      }

      val col = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        clipChildren = false
      }

      val artFrame = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        clipChildren = false
        clipToPadding = false
      }

      // The height comes from RatioImageView, not from the layout params.
      val poster = RatioImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
        // This colour fills the cell until the art arrives.
        setBackgroundColor(PLACEHOLDER_COLOR)
        cornerRadiusPx = POSTER_RADIUS_DP.dp
      }

      val qualityBadge = TextView(context).apply {
        background = chipBackground(BADGE_BG)
        setTextColor(CHIP_TEXT_COLOR)
        typeface = Typeface.DEFAULT_BOLD
        textSize = BADGE_SP
        letterSpacing = 0.05f
        includeFontPadding = false
        setPadding(
          BADGE_PAD_H_DP.dp, BADGE_PAD_V_DP.dp,
          BADGE_PAD_H_DP.dp, BADGE_PAD_V_DP.dp,
        )
        // Hidden until onBindViewHolder finds text to show.
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP or Gravity.START,
        ).apply { setMargins(BADGE_MARGIN_DP.dp, BADGE_MARGIN_DP.dp, 0, 0) }
      }

      val ratingBadge = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = chipBackground(RATING_PILL_BG)
        setPadding(
          RATING_PILL_PAD_H_DP.dp, RATING_PILL_PAD_V_DP.dp,
          RATING_PILL_PAD_H_DP.dp, RATING_PILL_PAD_V_DP.dp,
        )
        // Hidden until onBindViewHolder finds a positive rating.
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP or Gravity.END,
        ).apply { setMargins(0, RATING_MARGIN_DP.dp, RATING_MARGIN_DP.dp, 0) }
      }
      val star = TextView(context).apply {
        text = "★"
        textSize = RATING_SP
        setTextColor(GOLD_COLOR)
        includeFontPadding = false
        layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = RATING_STAR_GAP_DP.dp }
      }
      val ratingText = TextView(context).apply {
        textSize = RATING_SP
        setTextColor(CHIP_TEXT_COLOR)
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
      }
      ratingBadge.addView(star)
      ratingBadge.addView(ratingText)

      artFrame.addView(poster)
      // Added after the poster, so both badges draw above the art.
      artFrame.addView(qualityBadge)
      artFrame.addView(ratingBadge)

      // Caption strip under the art; it becomes the focus pill (see applyCardState).
      val caption = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        // Fixed caption height, matching CAPTION_H_DP in the size calculations.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CAPTION_H_DP.dp)
        setPadding(CAPTION_PAD_H_DP.dp, CAPTION_PAD_TOP_DP.dp, CAPTION_PAD_H_DP.dp, 0)
      }

      // Single-line, ellipsized title.
      val titleView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Single-line setup that setTitleMarquee switches between END ellipsis and a marquee that
        // repeats without limit.
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        marqueeRepeatLimit = -1
        setHorizontallyScrolling(true)
        textSize = TITLE_SP
        setTextColor(TITLE_IDLE_COLOR)
      }

      caption.addView(titleView)

      col.addView(artFrame)
      col.addView(caption)
      root.addView(col)
      return CardViewHolder(root, artFrame, poster, ratingBadge, ratingText, qualityBadge, caption, titleView)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
      val poster = items[position]

      viewHolder.titleView.text = poster.title
      // A reused view may still be selected from a marquee; this returns it to END ellipsis.
      viewHolder.titleView.setTitleMarquee(false)

      // Zero, negative or null ratings hide the badge. Locale.US keeps a dot as the decimal mark,
      // so 6.84 shows as 6.8.
      val ratingStr = poster.rating?.takeIf { it > 0 }
        ?.let { String.format(Locale.US, "%.1f", it) }
      if (ratingStr != null) {
        viewHolder.ratingText.text = ratingStr
        viewHolder.ratingBadge.visibility = View.VISIBLE
      } else {
        viewHolder.ratingBadge.visibility = View.GONE
      }

      // Empty or null badge text hides the quality chip.
      val qualityStr = poster.badge?.takeIf { it.isNotEmpty() }
      if (qualityStr != null) {
        viewHolder.qualityBadge.text = qualityStr
        viewHolder.qualityBadge.visibility = View.VISIBLE
      } else {
        viewHolder.qualityBadge.visibility = View.GONE
      }

      // A recycled view may keep a previous card's scale/z; reset before applying the focus state.
      viewHolder.root.scaleX = 1f
      viewHolder.root.scaleY = 1f
      viewHolder.root.z = 0f
      // A rebound view that still holds focus keeps its focused look.
      applyCardState(viewHolder, viewHolder.root.isFocused)

      loadPoster(viewHolder.poster, poster.posterUrl)

      // Listeners are replaced on every bind and read bindingAdapterPosition when they fire, so
      // they act on the cell's current position, not the one at bind time.
      viewHolder.root.setOnFocusChangeListener { _, hasFocus ->
        applyCardState(viewHolder, hasFocus)
        val pos = viewHolder.bindingAdapterPosition
        // With NO_POSITION the visuals still update, but nothing is recorded and no event is sent.
        if (hasFocus && pos != RecyclerView.NO_POSITION) {
          lastFocusedIndex = pos
          emitCellEvent(EVENT_CELL_FOCUS, items[pos].id, pos)
          recordSnappedRow(pos)
        }
      }

      // Only the up event of center or enter is consumed, and it fires onCellSelect. The down
      // event and all other keys return false and continue through normal handling.
      viewHolder.root.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.action == KeyEvent.ACTION_UP) {
            val pos = viewHolder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
              emitCellEvent(EVENT_CELL_SELECT, items[pos].id, pos)
            }
            true
          } else {
            false
          }
        } else {
          false
        }
      }
    }

    // Cancels the poster load and removes every focus visual, so a reused view starts unfocused.
    override fun onViewRecycled(viewHolder: CardViewHolder) {
      super.onViewRecycled(viewHolder)
      Glide.with(viewHolder.poster).clear(viewHolder.poster)
      viewHolder.artFrame.foreground = null
      viewHolder.caption.background = null
      viewHolder.poster.squareBottom = false
      viewHolder.titleView.setTitleMarquee(false)
      viewHolder.root.scaleX = 1f
      viewHolder.root.scaleY = 1f
      viewHolder.root.z = 0f
    }
  }

  // ── Inner classes ─────────────────────────────────────────────────────────────

  private class CellEvent(
    surfaceId: Int, viewTag: Int,
    private val eventName: String,
    private val cellId: String, private val index: Int,
  ) : Event<CellEvent>(surfaceId, viewTag) {
    /**
     * The event name is chosen per instance, so one class serves both focus and select.
     */
    override fun getEventName() = eventName
    override fun getEventData(): WritableMap = Arguments.createMap().apply {
      putString("id", cellId)
      putInt("index", index)
    }
  }

  private class EmptyEvent(surfaceId: Int, viewTag: Int, private val eventName: String) :
    Event<EmptyEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName
    /**
     * Empty payload for events that carry no data.
     */
    override fun getEventData(): WritableMap = Arguments.createMap()
  }

  /**
   * Grid layout manager that controls focus moves at the grid's edges, snaps the focused row to
   * the top, and lays out extra rows below the viewport.
   */
  inner class FocusGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    var onExitLeft: (() -> Unit)? = null

    /**
     * No extra space before the start, and EXTRA_ROWS row heights after the end, so cells below
     * the viewport are laid out and ready to take focus.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, out: IntArray) {
      out[0] = 0
      out[1] = estimatedRowHeightPx() * EXTRA_ROWS
    }

    private fun estimatedRowHeightPx(): Int {
      val sample = recyclerView.getChildAt(0)
      // Uses a laid-out child's height plus the row gap when one exists.
      if (sample != null && sample.height > 0) return sample.height + GRID_ROW_GAP_DP.dp
      val w = recyclerView.width
      if (w <= 0) return 200.dp // fallback before first layout
      val pad = GRID_PAD_DP.dp
      val gap = GRID_GAP_DP.dp
      val cols = columns.coerceAtLeast(1)
      // Same card-height math as oneRowBandPx, plus the row gap.
      val artW = ((w - pad * 2 - gap * (cols - 1)) / cols).coerceAtLeast(1)
      val artH = (artW * POSTER_ASPECT).roundToInt()
      return artH + CAPTION_H_DP.dp + CAPTION_PAD_TOP_DP.dp + GRID_ROW_GAP_DP.dp
    }

    /**
     * Returning focused keeps focus in place; returning null lets the default focus search run.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
      val itemView = findContainingItemView(focused) ?: return null
      val pos = getPosition(itemView)
      if (pos == RecyclerView.NO_POSITION) return null
      val cols = spanCount
      val total = itemCount
      val col = pos % cols
      val last = total - 1
      // For example, 20 items in 7 columns give last 19 and lastRowStart 14.
      val lastRowStart = (last / cols) * cols
      return when (direction) {
        // Left from the first column fires onExitLeft and keeps focus. Otherwise focus moves to
        // the previous cell if it is laid out, and stays put if it is not.
        View.FOCUS_LEFT -> if (col == 0) { onExitLeft?.invoke(); focused } else findViewByPosition(pos - 1) ?: focused
        // Right stops at the last column and at the final item.
        View.FOCUS_RIGHT -> if (col == cols - 1 || pos == last) focused else findViewByPosition(pos + 1) ?: focused
        // Up from the first row and down from the last row are blocked; other vertical moves use
        // the default search.
        View.FOCUS_UP -> if (pos < cols) focused else null
        View.FOCUS_DOWN -> if (pos >= lastRowStart) focused else null
        else -> null
      }
    }

    /**
     * Scrolls so the child's decorated top meets the top padding, snapping its row to the top.
     * Nothing is done while a layout is being computed.
     */
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
      if (parent.isComputingLayout) return false
      // A positive delta scrolls down and a negative one scrolls up.
      val delta = getDecoratedTop(child) - parent.paddingTop
      if (delta != 0) {
        parent.scrollBy(0, delta)
        return true
      }
      return false
    }
  }

  // ── Inner helper classes ──────────────────────────────────────────────────────

  private class GapDecoration(private val hGap: Int, private val vGap: Int) :
    RecyclerView.ItemDecoration() {
    /**
     * Half the column gap on left, right and top, and the full row gap below: at density 1 that is
     * 6, 6, 6 and 24 px.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      outRect.set(hGap / 2, hGap / 2, hGap / 2, vGap)
    }
  }

  /**
   * Image view whose height follows its width and whose outline clips the art to rounded corners.
   */
  private class RatioImageView(context: Context) : ImageView(context) {
    /**
     * Setting it rebuilds the outline.
     */
    var cornerRadiusPx: Int = 0
      set(v) {
        field = v
        invalidateOutline()
      }

    /** True while the card is focused — square the poster's bottom corners. */
    var squareBottom: Boolean = false
      set(v) {
        // An unchanged value skips the outline rebuild.
        if (field == v) return
        field = v
        invalidateOutline()
      }

    init {
      // clipToOutline makes the outline provider's shape the drawing clip.
      clipToOutline = true
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
          val r = cornerRadiusPx.toFloat()
          // With no radius the outline is a plain rectangle.
          if (r <= 0f) {
            outline.setRect(0, 0, view.width, view.height)
            return
          }
          // Extend the outline below the view so the bottom corners are not rounded.
          val bottom = if (squareBottom) view.height + cornerRadiusPx else view.height
          outline.setRoundRect(0, 0, view.width, bottom, r)
        }
      }
    }

    /**
     * Once the width is known, the height is width times POSTER_ASPECT regardless of the height
     * spec: 128 becomes 192.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
      super.onMeasure(wSpec, hSpec)
      val w = measuredWidth
      if (w > 0) setMeasuredDimension(w, (w * POSTER_ASPECT).roundToInt())
    }
  }
}
