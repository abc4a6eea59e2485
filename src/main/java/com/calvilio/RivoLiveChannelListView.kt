/*
 * Shows a vertical, D-pad driven channel list inside a React Native view, backed by a
 * RecyclerView. It binds each row's number, name, logo, favorite star, playing marker and a
 * now-playing title with a progress bar. Rows arrive through setRows, guide entries through
 * setEpgRows and the playing channel through playingId; the adapter reads the shared rows list and
 * epgById map. Focus moves through a chain: setFocusNonce to drainSeed, then focusRowAt, then
 * drainRowFocus, which retries each frame until the target row's holder exists. Focus, select,
 * long press, edge exits, page requests and dropped focus are sent to JS as events.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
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
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class RivoLiveChannelListView(context: Context) : FrameLayout(context) {
  /**
   * The id is the key for stable item ids, focus memory, the playing match and EPG lookup.
   * Data-class equality is what setRows compares to find changed rows. A null number is shown as a
   * dash.
   */
  data class Row(
    val id: String,
    val name: String,
    val number: Int?,
    val logoUrl: String?,
    val favorite: Boolean,
  )

  /**
   * Progress is clamped to 0..100 at bind time, and an empty title hides the now block. Only an
   * entry with blank set can replace a cached entry with an empty title (see setEpgRows).
   */
  data class Epg(
    val id: String,
    val title: String,
    val progress: Int,
    val blank: Boolean = false,
  )

  var playingId: String? = null
    set(value) {
      // Playing state is repainted on visible rows. The old and new playing rows are also marked
      // changed, since rows held in the view cache come back without a bind.
      if (value == field) return
      // This runs before field is reassigned, so `field` still holds the old id. If the old id
      // sits at index 3 and the new one at index 7, changed is [3, 7].
      val changed = rows.indices.filter { rows[it].id == field || rows[it].id == value }
      field = value
      repaintVisibleRows()
      // PAYLOAD_BASE reruns bindBase only, so the EPG part of these rows is not rebound.
      changed.forEach { adapter.notifyItemChanged(it, PAYLOAD_BASE) }
    }

  /**
   * Zero or less makes rows.size >= totalCount hold, which stops maybeRequestMore.
   */
  var totalCount: Int = 0
    set(value) { field = value.coerceAtLeast(0) }

  // while covered, pending focus claims are dropped and no row takes focus
  var covered: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      if (value) {
        // Only the index claim is cleared. seedPending is kept, so a pending seed still runs at
        // the next drainSeed call made while the view is uncovered.
        focusTargetIndex = -1
      }
    }

  // optional cap on the recycler's height in dp; <= 0 fills the whole view
  private var bandHeightDp: Int = 0

  /**
   * Goes through the overridden requestLayout; onLayout then applies the new cap.
   */
  fun setBandHeight(value: Int) {
    if (value == bandHeightDp) return
    bandHeightDp = value
    requestLayout()
  }

  /**
   * The watchdog gets the covered flag and restoreRememberedFocus as callbacks. It is attached and
   * detached together with this view's window.
   */
  private val focusWatchdog = RivoFocusWatchdog(
    this,
    { covered },
    { restoreRememberedFocus() },
  )

  // when on, D-pad presses at the list edges (and left/right) are reported as
  // exit events instead of moving focus out of the list
  var exitEvents: Boolean = false

  /**
   * The only list the adapter reads. Only setRows rewrites it.
   */
  private val rows = ArrayList<Row>()

  private val adapter = ChannelAdapter()
  private val layoutManager =
    object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
      // with exit events on, focus stays on the row for left/right and at the
      // top and bottom edges; other moves continue the normal focus search
      override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        if (!exitEvents) return super.onInterceptFocusSearch(focused, direction)
        // Focus that is not inside a row view is not intercepted; the normal search goes on.
        val child = findContainingItemView(focused) ?: return null
        val lp = child.layoutParams as? RecyclerView.LayoutParams ?: return focused
        val position = lp.viewAdapterPosition
        val count = rows.size
        // A stale or unknown position keeps focus where it is. For example, with 10 rows a
        // FOCUS_DOWN at position 9 fails `9 < 9` and returns focused, so the move is blocked and
        // the key listener reports the exit instead.
        if (position == RecyclerView.NO_POSITION || position >= count) return focused
        val passThrough =
          when (direction) {
            View.FOCUS_UP -> position != 0
            View.FOCUS_DOWN -> position < count - 1
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> false
            else -> true
          }
        return if (passThrough) null else focused
      }
    }
  /**
   * The recycler itself never takes focus, so focus lands on the row views. With no item animator,
   * a notifyItemChanged rebinds in place. Up to 30 off-screen rows are kept in the view cache, and
   * those come back without a bind.
   */
  private val recyclerView =
    RecyclerView(context).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      layoutManager = this@RivoLiveChannelListView.layoutManager
      adapter = this@RivoLiveChannelListView.adapter
      isFocusable = false
      descendantFocusability = FOCUS_AFTER_DESCENDANTS
      setPreserveFocusAfterLayout(true)
      itemAnimator = null
      setHasFixedSize(true)
      setItemViewCacheSize(30)
    }

  /**
   * Updated on every row focus gain. Used by the seed fallback, restoreRememberedFocus and focus
   * carry-over in setRows.
   */
  private var lastFocusedId: String? = null

  // a new nonce re-seeds focus once
  private var lastFocusNonce = 0
  /**
   * Stays true until drainSeed finds rows while the view is uncovered.
   */
  private var seedPending = false
  private var pendingSeedTargetId: String? = null

  // pending programmatic focus by index (set on scroll, drained on attach/layout)
  private var focusTargetIndex = -1
  /**
   * Shared by every drainRowFocus chain. It resets on success or on a new focusRowAt.
   */
  private var focusAttempts = 0

  // key latches: a key up only counts when its key down was seen in the list
  private var listHasFocus = false
  private var sawLeftDown = false
  private var sawRightDown = false
  private var sawUpDown = false
  private var sawDownDown = false
  private var sawSelectDown = false
  /**
   * Set by an auto-repeated select key down; the next select up then reports a long press instead
   * of a select.
   */
  private var sawLong = false

  /**
   * A heal loop is running while healId is non-null. healFrames counts its frames, and healReason
   * ("insert" or "replace") is passed to the focus-dropped event.
   */
  private var healId: String? = null
  private var healFrames = 0
  private var healReason = ""

  /**
   * Holds the row count when onNeedMore was last sent; -1 means none is outstanding. rowsVersion
   * starts at Int.MIN_VALUE, so the first acceptRowsVersion with any other value is accepted.
   */
  private var needMoreRequestedAtSize = -1
  private var rowsVersion = Int.MIN_VALUE
  /**
   * Insertion-ordered. Writing to an existing key does not move it, so trimming drops the ids
   * stored earliest, not the ones updated least recently.
   */
  private val epgById = LinkedHashMap<String, Epg>()

  /**
   * The size at the last manual layout pass. requestLayout skips reposting while the size is
   * unchanged.
   */
  private var lastLaidOutWidth = -1
  private var lastLaidOutHeight = -1
  private val measureAndLayout =
    Runnable {
      // Skipped until the view has a size. Every caller removes the pending run before posting, so
      // at most one is queued.
      if (width <= 0 || height <= 0) return@Runnable
      measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      )
      layout(left, top, right, bottom)
      lastLaidOutWidth = width
      lastLaidOutHeight = height
    }

  init {
    recyclerView.addOnChildAttachStateChangeListener(
      object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
          // Each newly attached row view gets another chance to take a pending focus claim.
          drainRowFocus()
        }

        override fun onChildViewDetachedFromWindow(view: View) = Unit
      }
    )
    // rows placed during a layout pass without a new attach still get the claim
    recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> drainRowFocus() }
    addView(recyclerView)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  // the recycler fills this view exactly, clamped to the band height when one is set
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    if (w > 0 && h > 0) {
      // For example, a band height of 200dp at density 2 gives 400px. If h is 300, the target is
      // 300; if h is 600, the target is 400 and the area below stays empty.
      val target = if (bandHeightDp > 0) minOf(dp(bandHeightDp), h) else h
      recyclerView.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY)
      )
      recyclerView.layout(0, 0, w, target)
    }
  }

  /**
   * Nonce 0 and a repeat of the last nonce are ignored, so each new non-zero value seeds focus
   * once. The seed runs on a later looper turn. If rows are still empty then, it stays pending
   * until setRows calls drainSeed.
   */
  fun setFocusNonce(nonce: Int, targetId: String?) {
    if (nonce == 0 || nonce == lastFocusNonce) return
    lastFocusNonce = nonce
    pendingSeedTargetId = targetId
    seedPending = true
    post { drainSeed() }
  }

  private fun drainSeed() {
    if (!seedPending || covered) return
    if (rows.isEmpty()) return
    // Fallback order is the requested id, then playingId, then lastFocusedId, then row 0. For
    // example, if the target id is missing and the playing row is at 5, index 5 is chosen.
    val targetIndex =
      (if (pendingSeedTargetId != null) {
        rows.indexOfFirst { it.id == pendingSeedTargetId }
      } else {
        -1
      }).let { index ->
        if (index >= 0) index else playingId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1
      }.let { index ->
        if (index >= 0) index else lastFocusedId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1
      }.let { index -> if (index >= 0) index else 0 }
    // Cleared only after a target is found; the early returns above leave the seed pending.
    seedPending = false
    pendingSeedTargetId = null
    focusRowAt(targetIndex)
  }

  // records the target, scrolls it near the center and arms the posted focus
  // claim, which is retried until the row's holder is attached
  private fun focusRowAt(index: Int) {
    if (rows.isEmpty()) return
    val clamped = index.coerceIn(0, rows.size - 1)
    focusTargetIndex = clamped
    focusAttempts = 0
    // The target is placed by the centerOffset amount below the top of the viewport, not at its
    // top edge.
    layoutManager.scrollToPositionWithOffset(clamped, centerOffset())
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
    // Tries at once; the attach and layout listeners add more tries as rows appear.
    drainRowFocus()
  }

  // the pending claim is cleared only once requestFocus succeeds; retries are
  // bounded by MAX_FOCUS_ATTEMPTS
  private fun drainRowFocus() {
    if (focusTargetIndex < 0) return
    if (covered) {
      focusTargetIndex = -1
      return
    }
    // Posting lets the scroll and layout above run first, so the holder may exist by then.
    recyclerView.post {
      if (covered) return@post
      val index = focusTargetIndex
      if (index < 0) return@post
      // The holder is null when the row is not yet laid out. requestFocus can also fail, for
      // example while the view is detached.
      val holder = recyclerView.findViewHolderForAdapterPosition(index)
      if (holder != null && holder.itemView.requestFocus()) {
        focusTargetIndex = -1
        focusAttempts = 0
        return@post
      }
      // Up to 40 retries, one per animation frame; after that the claim is dropped silently.
      if (++focusAttempts <= MAX_FOCUS_ATTEMPTS) {
        recyclerView.postOnAnimation { drainRowFocus() }
      } else {
        focusTargetIndex = -1
      }
    }
  }

  /**
   * Returns true whenever it asks a row to take focus, even if that row fails later. It returns
   * false when rows are empty or the view is covered. Called by the focus watchdog.
   */
  private fun restoreRememberedFocus(): Boolean {
    if (rows.isEmpty() || covered) return false
    val fallback = lastFocusedId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1
    focusRowAt(if (fallback >= 0) fallback else 0)
    return true
  }

  // after an adapter write, re-assert focus on the captured row each frame until
  // the list holds focus again or HEAL_FRAMES frames have passed
  private fun armFocusHeal(rowId: String, reason: String) {
    healId = rowId
    healReason = reason
    healFrames = 0
    // The first check runs on the next frame, after the adapter change has been laid out.
    recyclerView.postOnAnimation { runFocusHeal() }
  }

  private fun runFocusHeal() {
    val id = healId
    if (id == null) return
    if (covered) {
      healId = null
      return
    }
    if (recyclerView.hasFocus()) {
      healId = null // a child holds focus — the list has landed
      return
    }
    val index = rows.indexOfFirst { it.id == id }
    // Only the first frame reports the drop and refocuses. Later frames just wait for focus to
    // land. If the id is no longer in rows, nothing is reported, but the loop still runs to its
    // limit.
    if (index >= 0 && healFrames == 0) {
      // report the drop once, with the view that holds focus now
      val took = rootView?.findFocus()?.javaClass?.simpleName ?: "none"
      emitFocusDropped(healReason, rows.size, index, took)
      focusRowAt(index)
    }
    // healFrames runs from 1 to 31, so the loop runs at most 31 times in all.
    if (++healFrames <= HEAL_FRAMES) {
      recyclerView.postOnAnimation { runFocusHeal() }
    } else {
      healId = null
    }
  }

  // sent only when focus was lost during an adapter write
  private fun emitFocusDropped(
    reason: String,
    rowCount: Int,
    position: Int,
    focusNow: String,
  ) {
    val map = Arguments.createMap()
    map.putString("reason", reason)
    map.putInt("rows", rowCount)
    map.putInt("position", position)
    map.putString("focusNow", focusNow)
    // The map is built first; if the context is not themed, nothing is sent.
    val reactContext = context as? ThemedReactContext ?: return
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?.dispatchEvent(FocusDroppedEvent(UIManagerHelper.getSurfaceId(this), id, map)) ?: return
  }

  // scroll offset that puts the target row near the vertical center
  private fun centerOffset(): Int {
    // For example, a 600px viewport at density 2 gives 300 - 96 = 204. The 96px row then spans
    // 204..300, so its bottom edge sits at the center. Before the recycler is measured, this
    // view's height is used.
    val viewportH = if (recyclerView.height > 0) recyclerView.height else height
    return max(0, viewportH / 2 - dp(ROW_HEIGHT_DP))
  }

  fun setRows(next: List<Row>) {
    // Equal contents (data-class equality, element by element) make the call a no-op.
    if (next == rows) return
    // in-place change: same ids in the same order
    if (next.size == rows.size && next.indices.all { next[it].id == rows[it].id }) {
      // Only rows whose fields differ are rebound, and only their base part.
      val changed = next.indices.filter { next[it] != rows[it] }
      rows.clear()
      rows.addAll(next)
      changed.forEach { adapter.notifyItemChanged(it, PAYLOAD_BASE) }
      if (changed.isNotEmpty()) {
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
      }
      // A seed waiting for rows runs now that they exist.
      drainSeed()
      return
    }
    // pure append: keep focus, keep scroll
    if (rows.isNotEmpty() && next.size > rows.size &&
      next.subList(0, rows.size) == rows) {
      val start = rows.size
      val appended = next.subList(start, next.size).toList()
      // Focus is carried only when a row holds focus right now. An append should keep it, and the
      // heal loop catches and reports the case where it does not.
      val focusedId = if (recyclerView.hasFocus()) lastFocusedId else null
      rows.addAll(appended)
      adapter.notifyItemRangeInserted(start, appended.size)
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
      // The pending page has arrived, so the next approach to the end can request again.
      needMoreRequestedAtSize = -1
      if (focusedId != null) armFocusHeal(focusedId, "insert")
      drainSeed()
      return
    }
    val focusedId = if (recyclerView.hasFocus()) lastFocusedId else null
    // Read from the old list before it is cleared, for use when the focused id is gone.
    val prevIndex = if (focusedId != null) rows.indexOfFirst { it.id == focusedId } else -1
    rows.clear()
    rows.addAll(next)
    needMoreRequestedAtSize = -1
    adapter.notifyDataSetChanged()
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
    val restored = if (focusedId != null) rows.indexOfFirst { it.id == focusedId } else -1
    // If the focused id is still present, it gets focus and a heal loop. If it is gone, the old
    // index is clamped: prevIndex 12 with 5 new rows focuses row 4. Without focus, the list
    // scrolls to the top.
    when {
      restored >= 0 -> {
        focusRowAt(restored)
        if (focusedId != null) armFocusHeal(focusedId, "replace")
      }
      focusedId != null && rows.isNotEmpty() ->
        focusRowAt(if (prevIndex >= 0) min(prevIndex, rows.size - 1) else 0)
      else -> recyclerView.scrollToPosition(0)
    }
    drainSeed()
  }

  // a new rows version resets the pending needMore request
  fun acceptRowsVersion(version: Int): Boolean {
    // The return value tells the caller whether the version was new.
    if (version == rowsVersion) return false
    rowsVersion = version
    needMoreRequestedAtSize = -1
    return true
  }

  private fun maybeRequestMore(index: Int) {
    // For example, with 48 rows of 200, focusing index 24 passes (24 is not below 48 - 24) and
    // requests start 48, count min(48, 152) = 48. Index 23 returns early.
    if (rows.isEmpty() || rows.size >= totalCount) return
    if (index < rows.size - PREFETCH_THRESHOLD) return
    // Refocusing at the same size does not request again, except on the last row, which resends
    // the request.
    if (needMoreRequestedAtSize == rows.size && index < rows.size - 1) return
    needMoreRequestedAtSize = rows.size
    emitNeedMore(rows.size, min(PAGE_SIZE, totalCount - rows.size))
  }

  // an empty, non-blank entry never overwrites a cached one; the cache is capped
  // at EPG_CACHE_MAX entries, oldest dropped first
  fun setEpgRows(next: List<Epg>) {
    if (next.isEmpty()) return
    next.forEach { epg ->
      if (epg.title.isEmpty() && !epg.blank && epgById.containsKey(epg.id)) return@forEach
      if (epgById[epg.id] == epg) return@forEach
      epgById[epg.id] = epg
      val position = rows.indexOfFirst { it.id == epg.id }
      // Only ids present in rows are rebound; others are just cached for later binds.
      if (position >= 0) adapter.notifyItemChanged(position, PAYLOAD_EPG)
    }
    // Trimmed once per batch, after every entry is stored.
    trimEpgCache()
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  private fun trimEpgCache() {
    if (epgById.size <= EPG_CACHE_MAX) return
    val iterator = epgById.entries.iterator()
    // For example, 4005 entries loses the 5 inserted first.
    while (epgById.size > EPG_CACHE_MAX && iterator.hasNext()) {
      iterator.next()
      iterator.remove()
    }
  }

  /**
   * Covers attached children only; cached rows are handled by the notify calls in the playingId
   * setter.
   */
  private fun repaintVisibleRows() {
    for (i in 0 until recyclerView.childCount) {
      val child = recyclerView.getChildAt(i)
      val holder = recyclerView.getChildViewHolder(child) as? ChannelHolder ?: continue
      val position = holder.bindingAdapterPosition
      // Uses each child's current focus so the focused style survives the repaint.
      if (position != RecyclerView.NO_POSITION) applyState(holder, child.isFocused, rows[position])
    }
  }

  private fun emit(name: String, row: Row, index: Int) {
    val reactContext = context as ReactContext
    // Nothing is sent when no dispatcher is found for this view's tag.
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?.dispatchEvent(RowEvent(UIManagerHelper.getSurfaceId(reactContext), id, name, row.id, index)) ?: return
  }

  private fun emitNeedMore(start: Int, count: Int) {
    // A zero count, as when rows already reach totalCount, sends nothing.
    if (count <= 0) return
    val reactContext = context as ReactContext
    // Stamped with the current rowsVersion.
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?.dispatchEvent(NeedMoreEvent(UIManagerHelper.getSurfaceId(reactContext), id, rowsVersion, start, count)) ?: return
  }

  private fun emitPlain(name: String) {
    val reactContext = context as ReactContext
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?.dispatchEvent(PlainEvent(UIManagerHelper.getSurfaceId(reactContext), id, name)) ?: return
  }

  /**
   * Focus overrides the playing color on the name, while the gold bar shows playing state whether
   * or not the row is focused. The font call gets true when the row is focused or playing.
   */
  private fun applyState(holder: ChannelHolder, focused: Boolean, row: Row) {
    val playing = row.id == playingId
    // A new drawable is made each call, so rows never share a mutable background.
    holder.playingBar.background = roundedColor(if (playing) GOLD else TRANSPARENT, BAR_RADIUS_DP)
    holder.number.setTextColor(if (focused) INK else SECONDARY)
    holder.number.alpha = if (focused) 0.65f else 1f
    holder.name.setTextColor(if (focused) INK else if (playing) GOLD else PRIMARY)
    holder.name.typeface = RivoFonts.body(holder.name.context, focused || playing)
    holder.nowTitle.setTextColor(if (focused) INK else SECONDARY)
    holder.nowTitle.alpha = if (focused) 0.7f else 1f
    holder.progress.focused = focused
  }

  private fun loadLogo(target: ImageView, url: String?) {
    // no usable url: clear any pending load and show the placeholder
    val artUrl = RivoArtPlaceholder.artUrl(url)
    if (artUrl == null) {
      Glide.with(target).clear(target)
      RivoArtPlaceholder.show(target)
      return
    }
    RivoArtPlaceholder.clear(target, ImageView.ScaleType.CENTER_INSIDE)
    val glide = Glide.with(target)
    val source: Any =
      if (artUrl.contains("/img?u=")) {
        GlideUrl(
          artUrl,
          LazyHeaders.Builder()
            .addHeader("Accept", WEBP_ACCEPT)
            .build(),
        )
      } else {
        artUrl
      }
    // Decoded at the logo's pixel size and disk-cached as the resized resource. On failure, the
    // placeholder's listener handles the error.
    glide
      .load(source)
      .override(dp(LOGO_DP), dp(LOGO_DP))
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .dontAnimate()
      .listener(RivoArtPlaceholder.failureListener(target))
      .into(target)
  }

  private fun roundedColor(color: Int, radiusDp: Int) =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(radiusDp).toFloat()
      setColor(color)
    }

  /**
   * The fill is inset by FOCUS_INSET_DP on both axes inside the row.
   */
  private fun focusBackground(): RivoFocusFill =
    RivoFocusFill(roundedColor(FOCUS_COLOR, RADIUS_DP), dp(FOCUS_INSET_DP), dp(FOCUS_INSET_DP))

  override fun requestLayout() {
    super.requestLayout()
    // The posted pass runs only when the size differs from the last manual pass.
    if (width == lastLaidOutWidth && height == lastLaidOutHeight) return
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * For example, 48dp at density 2.625 is 126px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

  private inner class ChannelAdapter : RecyclerView.Adapter<ChannelHolder>() {
    init {
      // stable ids let notifyDataSetChanged keep holders for surviving channels
      setHasStableIds(true)
    }

    // The hash is taken from the row id, so a channel keeps its item id across reorders and
    // replacements.
    override fun getItemId(position: Int): Long = stableId(rows[position].id)

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
      val root =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          // Every row has the same height, which centerOffset relies on.
          layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT_DP))
          setPadding(0, 0, dp(ROW_PADDING_RIGHT_DP), 0)
          // Rows take D-pad focus but not focus from touch.
          isFocusable = true
          isFocusableInTouchMode = false
        }
      val playingBar =
        View(context).apply {
          layoutParams = LinearLayout.LayoutParams(dp(BAR_WIDTH_DP), dp(BAR_HEIGHT_DP)).apply {
            marginEnd = dp(6)
          }
          background = roundedColor(TRANSPARENT, BAR_RADIUS_DP)
        }
      val number =
        TextView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dp(NUMBER_WIDTH_DP), LayoutParams.WRAP_CONTENT)
          includeFontPadding = false
          textSize = NUMBER_SP
          typeface = RivoFonts.mono(context)
        }
      val logoFrame =
        FrameLayout(context).apply {
          layoutParams = LinearLayout.LayoutParams(dp(LOGO_BOX_DP), dp(LOGO_BOX_DP)).apply {
            marginEnd = dp(LOGO_GAP_DP)
          }
          background = roundedColor(SURFACE, RADIUS_DP)
          // Clips the logo to the rounded box background.
          clipToOutline = true
        }
      val logo =
        ImageView(context).apply {
          layoutParams = FrameLayout.LayoutParams(dp(LOGO_DP), dp(LOGO_DP), Gravity.CENTER)
          scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
      logoFrame.addView(logo)
      val textColumn =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER_VERTICAL
          // Zero width with weight 1 makes the text column take the space left over between the
          // logo and the star.
          layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        }
      val name =
        TextView(context).apply {
          layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
          maxLines = 1
          isSingleLine = true
          ellipsize = android.text.TextUtils.TruncateAt.END
          includeFontPadding = false
          textSize = NAME_SP
          typeface = RivoFonts.body(context)
        }
      val nowBlock =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(1)
          }
          visibility = GONE
        }
      val nowTitle =
        TextView(context).apply {
          layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
          maxLines = 1
          isSingleLine = true
          ellipsize = android.text.TextUtils.TruncateAt.END
          includeFontPadding = false
          textSize = NOW_SP
          typeface = RivoFonts.body(context)
        }
      val progress =
        ProgressTrackView(context).apply {
          layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(PROGRESS_HEIGHT_DP)).apply {
            topMargin = dp(PROGRESS_MARGIN_TOP_DP)
          }
        }
      nowBlock.addView(nowTitle)
      nowBlock.addView(progress)
      textColumn.addView(name)
      textColumn.addView(nowBlock)
      val favorite =
        RivoStarView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dp(FAVORITE_SIZE_DP), dp(FAVORITE_SIZE_DP)).apply {
            marginStart = dp(FAVORITE_GAP_DP)
          }
          color = GOLD
          visibility = GONE
        }
      root.addView(playingBar)
      root.addView(number)
      root.addView(logoFrame)
      root.addView(textColumn)
      root.addView(favorite)
      return ChannelHolder(root, playingBar, number, logoFrame, logo, name, nowBlock, nowTitle, progress, favorite)
    }

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
      bindBase(holder, rows[position])
      bindEpg(holder, rows[position].id)
      // Listeners are set only on a full bind; payload binds keep the earlier ones.
      bindListeners(holder, rows[position])
    }

    override fun onBindViewHolder(
      holder: ChannelHolder,
      position: Int,
      payloads: MutableList<Any>,
    ) {
      // RecyclerView may merge payloads, so both parts can rebind in one call. A list holding
      // neither key rebinds nothing.
      if (payloads.isEmpty()) {
        onBindViewHolder(holder, position)
        return
      }
      val row = rows[position]
      if (payloads.contains(PAYLOAD_BASE)) bindBase(holder, row)
      if (payloads.contains(PAYLOAD_EPG)) bindEpg(holder, row.id)
    }

    private fun bindBase(holder: ChannelHolder, row: Row) {
      holder.number.text = row.number?.toString() ?: "—"
      holder.name.text = row.name
      holder.favorite.visibility = if (row.favorite) VISIBLE else GONE
      loadLogo(holder.logo, row.logoUrl)
      // A reused root can already be focused, so the background follows its current focus state.
      holder.root.background = if (holder.root.isFocused) focusBackground() else null
      applyState(holder, holder.root.isFocused, row)
    }

    private fun bindEpg(holder: ChannelHolder, rowId: String) {
      val epg = epgById[rowId]
      // A missing entry or an empty title hides the block and resets its text and bar.
      if (epg == null || epg.title.isEmpty()) {
        holder.nowBlock.visibility = GONE
        holder.nowTitle.text = ""
        holder.progress.progress = 0
      } else {
        holder.nowBlock.visibility = VISIBLE
        holder.nowTitle.text = epg.title
        holder.progress.progress = epg.progress.coerceIn(0, 100)
      }
    }

    private fun bindListeners(holder: ChannelHolder, fallbackRow: Row) {
      holder.root.setOnFocusChangeListener { _, focused ->
        val position = holder.bindingAdapterPosition
        // The position is read when the event fires; fallbackRow is used only when the holder has
        // no adapter position.
        val row = if (position != RecyclerView.NO_POSITION) rows[position] else fallbackRow
        holder.root.background = if (focused) focusBackground() else null
        applyState(holder, focused, row)
        if (focused) {
          // On the first focus into the list, the latches are cleared, so a key down pressed
          // before focus arrived cannot complete an up event here.
          if (!listHasFocus) {
            listHasFocus = true
            sawLeftDown = false
            sawRightDown = false
            sawUpDown = false
            sawDownDown = false
            sawSelectDown = false
          }
          if (position != RecyclerView.NO_POSITION) {
            lastFocusedId = row.id
            emit(EVENT_ROW_FOCUS, row, position)
            // Only focus gains at a known position update memory, emit focus and check for
            // prefetch.
            maybeRequestMore(position)
          }
        } else {
          // re-sync the list focus flag once the focus move has settled
          post { if (listHasFocus != recyclerView.hasFocus()) listHasFocus = recyclerView.hasFocus() }
        }
      }
      holder.root.setOnKeyListener { _, keyCode, event ->
        val down = event.action == KeyEvent.ACTION_DOWN
        val up = event.action == KeyEvent.ACTION_UP
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_CENTER,
          KeyEvent.KEYCODE_ENTER -> {
            // The first down (repeat 0) falls through; later repeats mark a long press and are
            // consumed.
            if (down && event.repeatCount >= 1) {
              sawLong = true
              return@setOnKeyListener true
            }
            // Without exit events, select down is not consumed and reaches the else branch below.
            if (exitEvents && down) { sawSelectDown = true; return@setOnKeyListener true }
            if (up) {
              val longPress = sawLong
              sawLong = false
              // For example: down (repeat 0) sets the latch, down (repeat 1) sets sawLong, and up
              // emits a long press and clears both.
              if (longPress) {
                val position = holder.bindingAdapterPosition
                if (position in rows.indices) emit(EVENT_ROW_LONG, rows[position], position)
                sawSelectDown = false
                return@setOnKeyListener true
              }
              // With exit events on, an up whose down was never seen in the list is passed on
              // unconsumed.
              if (exitEvents && !sawSelectDown) return@setOnKeyListener false
              sawSelectDown = false
              val position = holder.bindingAdapterPosition
              if (position != RecyclerView.NO_POSITION) emit(EVENT_ROW_SELECT, rows[position], position)
              true
            } else {
              false
            }
          }
          KeyEvent.KEYCODE_DPAD_UP -> {
            if (!exitEvents) return@setOnKeyListener false
            // Only the top row consumes Up; other rows let the normal focus search move.
            if (holder.bindingAdapterPosition != 0) return@setOnKeyListener false
            if (down) sawUpDown = true
            if (up && sawUpDown) {
              sawUpDown = false
              emitPlain(EVENT_EXIT_UP)
            }
            true
          }
          KeyEvent.KEYCODE_DPAD_DOWN -> {
            if (!exitEvents) return@setOnKeyListener false
            val position = holder.bindingAdapterPosition
            // Only the last row consumes Down.
            if (position == RecyclerView.NO_POSITION || position < rows.size - 1) return@setOnKeyListener false
            if (down) sawDownDown = true
            if (up && sawDownDown) {
              sawDownDown = false
              emitPlain(EVENT_EXIT_DOWN)
            }
            true
          }
          KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (!exitEvents) return@setOnKeyListener false
            // Left and right are always consumed while exit events are on, at every position.
            if (down) sawLeftDown = true
            if (up && sawLeftDown) {
              sawLeftDown = false
              emitPlain(EVENT_EXIT_LEFT)
            }
            true
          }
          KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (!exitEvents) return@setOnKeyListener false
            if (down) sawRightDown = true
            if (up && sawRightDown) {
              sawRightDown = false
              emitPlain(EVENT_EXIT_RIGHT)
            }
            true
          }
          else -> false
        }
      }
    }

    override fun onViewRecycled(holder: ChannelHolder) {
      super.onViewRecycled(holder)
      // Cancels any in-flight logo load, so a late result cannot land on the reused view.
      Glide.with(holder.logo).clear(holder.logo)
      holder.logo.setImageDrawable(null)
      holder.root.background = null
      // The now block stays hidden until bindEpg runs again.
      holder.nowBlock.visibility = GONE
    }
  }

  /**
   * Holds direct references to each part, so binding never searches the view tree.
   */
  private class ChannelHolder(
    val root: LinearLayout,
    val playingBar: View,
    val number: TextView,
    val logoFrame: FrameLayout,
    val logo: ImageView,
    val name: TextView,
    val nowBlock: LinearLayout,
    val nowTitle: TextView,
    val progress: ProgressTrackView,
    val favorite: RivoStarView,
  ) : RecyclerView.ViewHolder(root)

  private class RowEvent(
    surfaceId: Int,
    viewTag: Int,
    private val eventName: String,
    private val rowId: String,
    private val index: Int,
  ) : Event<RowEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = eventName

    /**
     * Rapid focus moves may be merged into the latest one, while selects and long presses are
     * never coalesced.
     */
    override fun canCoalesce(): Boolean = eventName == EVENT_ROW_FOCUS

    override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("id", rowId)
        putInt("index", index)
      }
  }

  private class NeedMoreEvent(
    surfaceId: Int,
    viewTag: Int,
    private val version: Int,
    private val start: Int,
    private val count: Int,
  ) : Event<NeedMoreEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = EVENT_NEED_MORE

    override fun canCoalesce(): Boolean = false

    /**
     * start and count describe the range the list wants next.
     */
    override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putInt("version", version)
        putInt("start", start)
        putInt("count", count)
      }
  }

  private class PlainEvent(
    surfaceId: Int,
    viewTag: Int,
    private val eventName: String,
  ) : Event<PlainEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = eventName

    override fun canCoalesce(): Boolean = false

    /**
     * Exit events carry only their name.
     */
    override fun getEventData(): WritableMap = Arguments.createMap()
  }

  private class FocusDroppedEvent(
    surfaceId: Int,
    viewTag: Int,
    private val payload: WritableMap,
  ) : Event<FocusDroppedEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = EVENT_FOCUS_DROPPED

    override fun canCoalesce(): Boolean = false

    /**
     * The map is built by emitFocusDropped and handed over unchanged.
     */
    override fun getEventData(): WritableMap = payload
  }

  private class ProgressTrackView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var progress: Int = 0
      set(value) {
        // Values outside 0..100 are clamped, and redraws happen only on a real change.
        val next = value.coerceIn(0, 100)
        if (field == next) return
        field = next
        invalidate()
      }
    var focused: Boolean = false
      set(value) {
        if (field == value) return
        field = value
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      // Half the height as the radius gives rounded pill ends.
      val radius = height / 2f
      paint.color = if (focused) TRACK_FOCUSED else TRACK
      canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
      paint.color = GOLD
      // For example, width 200 at progress 30 fills 60px.
      canvas.drawRoundRect(
        0f,
        0f,
        width.toFloat() * (progress / 100f),
        height.toFloat(),
        radius,
        radius,
        paint
      )
    }
  }

  companion object {
    const val EVENT_ROW_FOCUS = "onRowFocus"
    const val EVENT_ROW_SELECT = "onRowSelect"
    const val EVENT_ROW_LONG = "onRowLong"
    const val EVENT_NEED_MORE = "onNeedMore"
    const val EVENT_EXIT_LEFT = "onExitLeft"
    const val EVENT_EXIT_RIGHT = "onExitRight"
    const val EVENT_EXIT_UP = "onExitUp"
    const val EVENT_EXIT_DOWN = "onExitDown"
    const val EVENT_FOCUS_DROPPED = "onFocusDropped"

    private const val HEAL_FRAMES = 30
    private const val MAX_FOCUS_ATTEMPTS = 40
    /**
     * Prefetch starts within 24 rows of the end, and each request asks for at most 48 rows.
     */
    private const val PREFETCH_THRESHOLD = 24
    private const val PAGE_SIZE = 48
    private const val PAYLOAD_BASE = "base"
    private const val PAYLOAD_EPG = "epg"

    private val INK = Color.parseColor("#111113")
    private val PRIMARY = Color.parseColor("#F5F5F7")
    private val SECONDARY = Color.parseColor("#9A9AA2")
    private val GOLD = Color.parseColor("#E8B44A")
    private val SURFACE = Color.parseColor("#131316")
    private val TRACK = Color.parseColor("#24ffffff")

    private val FOCUS_COLOR = Color.parseColor("#FFFFFF")
    private val TRACK_FOCUSED = Color.parseColor("#2e000000")
    private val TRANSPARENT = Color.TRANSPARENT

    private const val ROW_HEIGHT_DP = 48
    private const val ROW_PADDING_RIGHT_DP = 10
    private const val NUMBER_WIDTH_DP = 38
    private const val NUMBER_SP = 12f
    private const val LOGO_BOX_DP = 32
    private const val LOGO_DP = 26
    private const val LOGO_GAP_DP = 10
    private const val RADIUS_DP = 6
    private const val NAME_SP = 15f
    private const val NOW_SP = 13f
    private const val PROGRESS_HEIGHT_DP = 2
    private const val PROGRESS_MARGIN_TOP_DP = 3
    private const val BAR_WIDTH_DP = 3
    private const val BAR_HEIGHT_DP = 32
    private const val BAR_RADIUS_DP = 2
    private const val FAVORITE_SIZE_DP = 12
    private const val FAVORITE_GAP_DP = 8
    private const val FOCUS_INSET_DP = 2
    private const val EPG_CACHE_MAX = 4000

    private const val WEBP_ACCEPT = "image/webp,image/*,*/*;q=0.8"

    private fun stableId(value: String): Long {
      // FNV-1a style 64-bit hash of the row id
      var h = 1469598103934665603L
      for (c in value) {
        // Long multiplication wraps on overflow, so any Long, including a negative one, can come
        // out; equal ids always give equal hashes.
        h = (h xor c.code.toLong()) * 1099511628211L
      }
      return h
    }
  }
}
