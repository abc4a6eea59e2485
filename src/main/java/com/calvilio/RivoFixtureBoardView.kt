/*
 * Renders a sports fixture board inside a React Native host. Row data arrives as BoardRow lists
 * through setRows, and a diff updates one RecyclerView whose league, date and fixture holders are
 * built in code. Focus and key handling on those holders becomes onRowFocus, onRowSelect,
 * onBellSelect and onExitUp events for JS. Focus state lives in a few shared fields:
 * lastFocusedIndex remembers where focus was, focusPending marks a request waiting for its row to
 * attach, and covered stops all self-driven focus moves. The top-level helpers, colours and
 * drawing views are internal so other code in the module can use them.
 */
package com.calvilio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.util.Locale
import kotlin.math.roundToInt

// ── Shared fixture-board constants and helpers ──────────────────────

private const val CREST_ART_PX = 92
private const val CREST_RADIUS_DP = 3f
/**
 * The radius is far larger than any chip height; GradientDrawable limits it to half the shorter
 * side, so chips get fully round ends.
 */
private const val PILL_RADIUS_DP = 999f
private const val ROW_RADIUS_DP = 10f
/**
 * These tags let the focus search and the holders find a row's main cell and bell without keeping
 * references to them.
 */
private const val TAG_BELL = "rivoFxBell"
private const val TAG_MAIN = "rivoFxMain"
private const val WEBP_ACCEPT = "image/webp,image/*;q=0.8"

internal val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
internal val FOCUS_INK_COLOR = Color.parseColor("#111113")
internal val TEXT_PRIMARY_COLOR = Color.parseColor("#F5F5F7")
internal val TEXT_SECONDARY_COLOR = Color.parseColor("#9A9AA2")
internal val GOLD_COLOR = Color.parseColor("#E8B44A")
internal val LIVE_COLOR = Color.parseColor("#E8484A")
internal val DANGER_COLOR = Color.parseColor("#E85C4A")
internal val SURFACE_COLOR = Color.parseColor("#131316")
internal val SURFACE_RAISED_COLOR = Color.parseColor("#1E1E22")
/**
 * Alpha is out of 255, so these are faint washes: alpha 36 is about 14% opaque.
 */
internal val OUTLINE_COLOR = Color.argb(36, 255, 255, 255)
internal val WHITE_WASH_COLOR = Color.argb(10, 255, 255, 255)
internal val WHITE_CHIP_COLOR = Color.argb(20, 255, 255, 255)
internal val INK_WASH_COLOR = Color.argb(26, 0, 0, 0)
internal val GOLD_SOFT_COLOR = Color.argb(36, 232, 180, 74)
internal val LIVE_EDGE_COLOR = Color.argb(128, 232, 72, 74)

/**
 * Converts dp to whole pixels with rounding: 2.5dp at density 1.5 is 3.75, rounded to 4 px.
 */
internal fun View.dpi(value: Float): Int =
    (value * resources.displayMetrics.density).roundToInt()

/**
 * A getter, so it is recomputed from the current density on each read: 2.5dp is 5 px at density
 * 2.0.
 */
internal val View.FOCUS_INSET_PX: Int
    get() = dpi(2.5f)

/**
 * Each call builds a new drawable, so no two views share drawable state.
 */
internal fun View.roundedFill(color: Int, radiusDp: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpi(radiusDp).toFloat()
        setColor(color)
    }

/**
 * strokeWidthPx is already in pixels, unlike the radius, which is in dp.
 */
internal fun View.roundedStroke(fill: Int, stroke: Int, radiusDp: Float, strokeWidthPx: Int): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpi(radiusDp).toFloat()
        setColor(fill)
        setStroke(strokeWidthPx, stroke)
    }

// 64-bit FNV-1a hash of the key, used as a stable row id.
internal fun rivoRowStableId(key: String): Long {
    // Each character's UTF-16 code is xored in and the hash is then multiplied. Long
    // multiplication wraps on overflow, so the id can be any 64-bit value, negatives included, and
    // the same key always gives the same id.
    var hash = -3750763034362895579L
    for (ch in key) {
        hash = (hash xor ch.code.toLong()) * 1099511628211L
    }
    return hash
}

// Proxied image URLs get a WebP Accept header; other URIs are passed to Glide as-is.
internal fun rivoGlideModel(uri: String?): Any? {
    // Null and empty URIs give no model, which RivoFxCrestView.bind turns into clear().
    if (uri.isNullOrEmpty()) return null
    // This is a plain substring test anywhere in the URI.
    return if (uri.contains("/img?u=")) {
        GlideUrl(uri, LazyHeaders.Builder().addHeader("Accept", WEBP_ACCEPT).build())
    } else uri
}

// Normalises sport names and their aliases to one canonical key.
internal fun rivoCanonicalSport(raw: String): String {
    // Trims, lowercases with the root locale so the result does not depend on the device language,
    // then removes whitespace, underscores and hyphens. " Ice_Hockey " becomes icehockey, and
    // "Formula-1" becomes formula1 and then f1. Unlisted keys are returned in their stripped form.
    val key = Regex("[\\s_-]").replace(raw.trim().lowercase(Locale.ROOT), "")
    return when (key) {
        "icehockey", "hockey" -> "icehockey"
        "soccer", "football" -> "football"
        "fighting", "mma" -> "mma"
        "f1", "motorsport", "formula1" -> "f1"
        else -> key
    }
}

/**
 * Native fixture board: league headers, date separators and fixture rows (with an optional
 * bell cell) in one RecyclerView of full-width rows, so the whole surface is a single D-pad
 * focus group. Focus moves and selections are reported to JS as events.
 *
 * While covered (another view owns the screen), pending focus requests are dropped and the
 * board does not move focus on its own.
 */
@SuppressLint("ViewConstructor")
class RivoFixtureBoardView(context: Context) : FrameLayout(context) {

  /**
   * Equality is the data-class field comparison, which setRows uses both to skip identical lists
   * and, in the diff, to decide whether a row needs rebinding.
   */
  data class BoardRow(
      val kind: String,            // "league" | "fixture"
      val id: String,
      val title: String?,          // league / date title
      val logoUrl: String?,        // league crest url
      val sport: String?,          // sport slug
      val count: Int?,             // league fixture count
      val selectable: Boolean,     // league rows only; fixture rows are always focusable
      val level: String?,          // "date" for date separator rows
      val homeTeam: String?,
      val awayTeam: String?,
      val homeLogo: String?,
      val awayLogo: String?,
      val single: Boolean,
      val big: String?,            // time / status text
      val bigTone: String?,        // "gold" | null
      val sub: String?,
      val subTone: String?,        // "gold" | "live" | "danger" | null
      val bellVisible: Boolean,
      val bellSet: Boolean,
      val bellBusy: Boolean,
      val bellFailed: Boolean,
  )

  /**
   * It gets a lambda rather than a value, so it reads covered at whatever time it runs; it is
   * attached and detached with the window.
   */
  private val focusWatchdog = RivoFocusWatchdog(this, { covered })

  /**
   * The adapter reads this list directly. setRows replaces its contents in place and then
   * dispatches the diff, which keeps the two in step.
   */
  private val rows = mutableListOf<BoardRow>()
  private var covered = false
  /** A prop-driven focus request waits here until the manager has a target to move to. */
  private var focusPending = false
  /**
   * The index of the row that last gained focus. It also seeds nearestFocusable when the focused
   * row disappears or a pending request is served.
   */
  private var lastFocusedIndex = 0
  /**
   * Set by the first honoured requestPreferredFocus and never cleared, so later requests are
   * ignored for the life of the view.
   */
  private var preferredFocusConsumed = false
  /**
   * Whether focus is inside the list. It is set when a row gains focus and corrected a frame after
   * a row loses it.
   */
  private var boardHasFocus = false
  /**
   * Set by an UP keydown on the top focusable row; onExitUp fires only on the UP release
   * that follows it.
   */
  private var sawUpDown = false

  private val boardLayoutManager: LinearLayoutManager
  private val recyclerView: RecyclerView
  private val boardAdapter: BoardAdapter

  init {
    // Left/right move between a row's main cell and its bell; up/down stop at the first and
    // last focusable row instead of leaving the list. Returning null keeps the default search.
    boardLayoutManager = object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
      override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val host = findContainingItemView(focused) ?: return null
        // A containing item without RecyclerView layout params keeps focus where it is instead of
        // using the default search.
        val lp = host.layoutParams as? RecyclerView.LayoutParams ?: return focused
        val pos = lp.viewAdapterPosition
        // A position that is not yet assigned, or past the end of rows after a shrink, also holds
        // focus in place.
        if (pos == RecyclerView.NO_POSITION || pos >= rows.size) return focused
        when (direction) {
          // LEFT from the bell goes to the same row's main cell; LEFT from anything else falls
          // through to the default search.
          View.FOCUS_LEFT -> if (focused.tag == TAG_BELL) {
            return host.findViewWithTag<View>(TAG_MAIN) ?: focused
          }
          View.FOCUS_RIGHT -> {
            val bell = host.findViewWithTag<View>(TAG_BELL)
            // RIGHT reaches the bell only from the main cell and only while the bell is shown;
            // every other RIGHT is swallowed by returning focused.
            if (focused.tag == TAG_MAIN && bell != null && bell.isShown) return bell
            return focused
          }
          View.FOCUS_UP -> if (!hasFocusableAbove(pos)) return focused
          View.FOCUS_DOWN -> if (!hasFocusableBelow(pos)) return focused
        }
        return null
      }
    }
    recyclerView =
        RecyclerView(context).apply {
          layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
          layoutManager = boardLayoutManager
          // The list itself never takes focus. FOCUS_AFTER_DESCENDANTS hands focus to a row cell
          // first.
          isFocusable = false
          descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
          // Keeps the focused cell focused across layout passes, such as those that follow a diff.
          setPreserveFocusAfterLayout(true)
          // With no item animator, rows change in place without animation.
          itemAnimator = null
          setHasFixedSize(false)
          // Keeps up to 16 off-screen holders bound, for quick reuse when scrolling back.
          setItemViewCacheSize(16)
          // With clipToPadding off, rows draw into the bottom padding instead of being cut off at
          // it.
          clipToPadding = false
          setPadding(0, 0, 0, dpi(51f)) // bottom breathing room
        }
    boardAdapter = BoardAdapter()
    recyclerView.adapter = boardAdapter
    recyclerView.addOnChildAttachStateChangeListener(
        object : RecyclerView.OnChildAttachStateChangeListener {
          // A newly attached row may be the target of a pending focus request.
          override fun onChildViewAttachedToWindow(view: View) {
            if (focusPending) drainPendingFocus()
          }
          override fun onChildViewDetachedFromWindow(view: View) = Unit
        },
    )
    // Layout passes retry a pending focus request too.
    recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      if (focusPending) drainPendingFocus()
    }
    addView(recyclerView)
  }

  /**
   * Measures and lays out the whole view at its current size, so the view itself carries out
   * layout requests from its rows. It does nothing until the view has a non-zero size.
   */
  private val measureAndLayout = Runnable {
    if (width <= 0 || height <= 0) return@Runnable
    measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The watchdog runs only while the view is in a window.
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    // The watchdog is detached before the superclass detaches, the reverse of the attach order.
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  // --- state toward the view (prop-driven) ---

  fun setRows(newRows: List<BoardRow>) {
    // Identical lists, compared field by field, skip the diff, the focus bookkeeping and the
    // layout run.
    if (newRows == rows) return
    // Read before rows change, while the focused holder still maps to its old position.
    val focusedId = focusedRowId()
    val hadFocusedRow = focusedId != null
    // Diff-based updates so unchanged rows keep their holders; stable ids keep recycling
    // consistent.
    val diff =
        DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
              val old = rows.toList() // `rows` mutates below; compare against a snapshot
              override fun getOldListSize() = old.size
              override fun getNewListSize() = newRows.size
              override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                  old[oldPos].id == newRows[newPos].id && old[oldPos].kind == newRows[newPos].kind
              override fun areContentsTheSame(oldPos: Int, newPos: Int) =
                  old[oldPos] == newRows[newPos]
            },
            false,
        )
    // Move detection is off in the diff above, so a moved row counts as a removal plus an
    // insertion. rows is replaced before dispatching because binds triggered by the dispatch read
    // the new list.
    rows.clear()
    rows.addAll(newRows)
    diff.dispatchUpdatesTo(boardAdapter)
    // An empty board also drops any pending request, since there is nothing to focus.
    if (rows.isEmpty()) {
      lastFocusedIndex = 0
      focusPending = false
      return
    }
    // The focused row's new position, matched by id alone, or -1 when nothing was focused or the
    // id is gone. With focused id B, old [A, B, C] and new [B, C], this gives 0.
    val keepIndex = focusedId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1
    // Otherwise the old index is clamped into range and moved to the nearest focusable row; when
    // no row is focusable, -1 is raised to 0.
    lastFocusedIndex =
        if (keepIndex >= 0) keepIndex else nearestFocusable(lastFocusedIndex).coerceAtLeast(0)
    when {
      // The focused row vanished: move focus to the nearest focusable row, unless covered.
      hadFocusedRow && keepIndex < 0 -> if (!covered) {
        focusPending = true
        // Deferred to the next frame: the adapter is still applying the diff here.
        post { focusRow(lastFocusedIndex) }
      }
      // A request made before the rows were ready is served now.
      focusPending -> drainPendingFocus()
    }
    // Re-run measure and layout on the next frame unless the list holds focus.
    if (!recyclerView.hasFocus()) {
      // Any earlier queued run is removed first, so at most one is waiting.
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  fun setCovered(value: Boolean) {
    // Repeated values are ignored. Uncovering does not bring back a request that was dropped while
    // covered.
    if (covered == value) return
    covered = value
    if (!value) return
    // A pending focus request is dropped while covered, not deferred.
    focusPending = false
  }

  /** Host-requested initial focus — fires at most once. */
  fun requestPreferredFocus() {
    // A request made while covered is ignored without being consumed, so a later call can still
    // succeed.
    if (preferredFocusConsumed || covered) return
    preferredFocusConsumed = true
    focusPending = true
    drainPendingFocus()
  }

  // --- focus primitives ---

  private fun focusedRowId(): String? {
    // Walks from the focused view up to its row item. Focus outside the list, or in an item whose
    // position is unknown, gives null.
    val focused = findFocus() ?: return null
    val container = boardLayoutManager.findContainingItemView(focused) ?: return null
    val adapterPosition = recyclerView.getChildAdapterPosition(container)
    return if (adapterPosition in rows.indices) rows[adapterPosition].id else null
  }

  /**
   * Every fixture row is focusable; any other row, date separators included, is focusable only
   * when its selectable flag is set.
   */
  private fun isRowFocusable(row: BoardRow) = row.kind == KIND_FIXTURE || row.selectable

  /** Whether any focusable row lies above / below the given position. */
  private fun hasFocusableAbove(position: Int): Boolean {
    // A linear scan. With rows [league not selectable, fixture, fixture], position 1 has nothing
    // focusable above it, so UP there is treated as the top edge.
    for (i in position - 1 downTo 0) if (isRowFocusable(rows[i])) return true
    return false
  }

  private fun hasFocusableBelow(position: Int): Boolean {
    for (i in position + 1..rows.lastIndex) if (isRowFocusable(rows[i])) return true
    return false
  }

  /**
   * Searches forward from the clamped seed first and then backward, so a focusable row below wins
   * over one above. Rows [fixture, date, fixture] with seed 1 give 2. Returns -1 for an empty list
   * or when no row is focusable.
   */
  private fun nearestFocusable(seed: Int): Int {
    if (rows.isEmpty()) return -1
    val start = seed.coerceIn(0, rows.lastIndex)
    for (i in start..rows.lastIndex) if (isRowFocusable(rows[i])) return i
    for (i in start downTo 0) if (isRowFocusable(rows[i])) return i
    return -1
  }

  private fun drainPendingFocus() {
    // When rows are empty the flag stays set, so a later setRows can serve the request.
    if (covered || !focusPending || rows.isEmpty()) return
    // Deferred to the next frame; if the target row is not attached yet, focusRow() keeps
    // the request pending and the attach listener retries it.
    post { focusRow(lastFocusedIndex) }
  }

  private fun focusRow(index: Int) {
    // A request made while covered, or with no rows, is cleared rather than kept.
    if (covered || rows.isEmpty()) {
      focusPending = false
      return
    }
    // index is only a seed; the first focusable row found from it is the real target.
    val target = nearestFocusable(index)
    if (target < 0) {
      focusPending = false
      return
    }
    // findViewHolderForAdapterPosition gives no holder for a row that is not laid out, and that
    // counts the same as a failed requestFocus.
    val view = (recyclerView.findViewHolderForAdapterPosition(target) as? BoardViewHolder)?.primaryFocusView
    if (view == null || !view.requestFocus()) {
      // Target row not laid out yet: keep the request pending and scroll it into view.
      focusPending = true
      // Scrolling brings the row in, and the attach and layout listeners then call
      // drainPendingFocus again, which repeats this attempt.
      boardLayoutManager.scrollToPositionWithOffset(target, 0)
      return
    }
    focusPending = false
  }

  // --- row callbacks from the holders ---

  private fun onRowGainedFocus(position: Int) {
    // Callbacks from a holder that is no longer bound carry NO_POSITION and are ignored.
    if (position == RecyclerView.NO_POSITION) return
    // Focus entering the board starts a fresh UP-exit cycle.
    if (!boardHasFocus) {
      boardHasFocus = true
      sawUpDown = false
    }
    lastFocusedIndex = position
    // Every focus change emits onRowFocus with the row's id and index, including moves between the
    // main cell and the bell of the same row.
    emitRowEvent(EVENT_ROW_FOCUS, rows[position].id, position)
  }

  private fun onRowLostFocus() {
    // Re-check on the next frame whether focus actually left the list.
    post {
      val listHasFocus = recyclerView.hasFocus()
      // Only the flag is corrected; no event is emitted when focus leaves the board.
      if (listHasFocus != boardHasFocus) boardHasFocus = listHasFocus
    }
  }

  /**
   * UP handling shared by the row holders. Returns true when the key is consumed. On the top
   * focusable row an UP keydown followed by its release emits onExitUp.
   */
  private fun handleUpKey(position: Int, event: KeyEvent): Boolean {
    // A holder with no bound position leaves the key to the system.
    if (position == RecyclerView.NO_POSITION) return false
    if (hasFocusableAbove(position)) {
      return false // let the layout manager move focus up
    }
    // On the top focusable row both the press and the release are consumed. Only a release that
    // follows a press seen here emits onExitUp, so when UP on the second row moves focus to the
    // top, that release exits nothing.
    when (event.action) {
      KeyEvent.ACTION_DOWN -> sawUpDown = true
      KeyEvent.ACTION_UP -> if (sawUpDown) {
        sawUpDown = false
        emitEmptyEvent(EVENT_EXIT_UP)
      }
    }
    return true // consume: focus stays on the top row
  }

  // --- events up to JS ---

  override fun requestLayout() {
    // Every layout request, including those from rows during diffs and binds, queues one
    // measureAndLayout for the next frame.
    super.requestLayout()
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  private fun emitRowEvent(eventName: String, rowId: String, index: Int) {
    // The cast fails unless the view was created with a ReactContext. Without a dispatcher for
    // this view's tag, the event is dropped.
    val reactContext = context as ReactContext
    val dispatcher =
        UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(
        RowEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, rowId, index),
    )
  }

  private fun emitEmptyEvent(eventName: String) {
    val reactContext = context as ReactContext
    val dispatcher =
        UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(
        EmptyEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName),
    )
  }

  /** Event without payload. */
  private class EmptyEvent(
      surfaceId: Int,
      viewTag: Int,
      private val eventName: String,
  ) : Event<EmptyEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName
    /**
     * Exit events are never merged with other events.
     */
    override fun canCoalesce() = false
    override fun getEventData(): WritableMap = Arguments.createMap()
  }

  private class RowEvent(
      surfaceId: Int,
      viewTag: Int,
      private val eventName: String,
      private val rowId: String,
      private val index: Int,
  ) : Event<RowEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName
    /**
     * Only focus events may be merged, so a burst of focus moves can reach JS as the latest one,
     * while every select is delivered.
     */
    override fun canCoalesce() = eventName == EVENT_ROW_FOCUS
    override fun getEventData(): WritableMap =
        Arguments.createMap().apply {
          putString("id", rowId)
          putInt("index", index)
        }
  }

  // --- the adapter + holders ---

  private inner class BoardAdapter : RecyclerView.Adapter<BoardViewHolder>() {
    init {
      setHasStableIds(true) // ids derived from the row's kind and id, not its position
    }

    /**
     * Kind fixture with id 42 hashes the key fixture:42; rows with the same kind and id get the
     * same item id.
     */
    override fun getItemId(position: Int): Long = rivoRowStableId(rows[position].run { "$kind:$id" })

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int =
        when {
          // Any kind other than league renders as a fixture; a league row with level date renders
          // as a date separator.
          rows[position].kind != KIND_LEAGUE -> VIEW_FIXTURE
          rows[position].level == LEVEL_DATE -> VIEW_DATE
          else -> VIEW_LEAGUE
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardViewHolder =
        when (viewType) {
          VIEW_LEAGUE -> createLeagueHolder()
          VIEW_DATE -> createDateHolder()
          else -> createFixtureHolder()
        }

    override fun onBindViewHolder(holder: BoardViewHolder, position: Int) {
      // The bind reads rows at this position, so rows must already hold the new list when a diff
      // is dispatched.
      holder.bind(rows[position])
    }

    override fun onViewRecycled(holder: BoardViewHolder) {
      // Image requests are released before the holder is reused for another row.
      holder.recycle()
      super.onViewRecycled(holder)
    }
  }

  private abstract inner class BoardViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    /**
     * The view focusRow moves focus to; null means this holder offers nothing to focus.
     */
    abstract val primaryFocusView: View?
    abstract fun bind(item: BoardRow)
    open fun recycle() = Unit
  }

  /**
   * League header: crest or sport glyph, title, optional chevron and a count chip. Only
   * selectable leagues take focus.
   */
  private fun createLeagueHolder(): BoardViewHolder {
    val frame =
        FrameLayout(context).apply {
          layoutParams =
              RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
          // Every side has the focus inset, and the extra 8dp on top separates league groups.
          setPadding(FOCUS_INSET_PX, dpi(8f) + FOCUS_INSET_PX, FOCUS_INSET_PX, dpi(2f) + FOCUS_INSET_PX)
        }
    val row =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dpi(34f))
          setPadding(dpi(16f), 0, dpi(16f), 0)
          // isFocusable is set in bind, from the row's selectable flag.
          background = roundedFill(WHITE_WASH_COLOR, ROW_RADIUS_DP)
          isFocusableInTouchMode = false
          tag = TAG_MAIN
        }
    val crest =
        RivoFxCrestView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dpi(18f), dpi(18f))
        }
    val glyph =
        RivoFxSportGlyphView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dpi(16f), dpi(16f))
          isVisible = false
        }
    val title =
        singleLineText(TEXT_PRIMARY_COLOR, 13f).apply {
          layoutParams =
              LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginStart = dpi(8f)
                marginEnd = dpi(8f)
              }
          typeface = RivoFonts.display(context, true)
          // letterSpacing is in ems, so 0.4 divided by the 13sp size gives 0.4sp of tracking.
          letterSpacing = 0.4f / 13f
        }
    val chevron =
        RivoFxChevronView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dpi(11f), dpi(11f))
          isVisible = false
        }
    // A zero-width view with weight 1 takes the leftover width, which pushes the count chip to the
    // right edge.
    val spacer = View(context).apply { layoutParams = LinearLayout.LayoutParams(0, 0, 1f) }
    val count =
        TextView(context).apply {
          textSize = 12f
          includeFontPadding = false
          typeface = RivoFonts.mono(context, true)
          setTextColor(TEXT_SECONDARY_COLOR)
          gravity = Gravity.CENTER
          setPadding(dpi(7f), dpi(1f), dpi(7f), dpi(1f))
          background = roundedFill(WHITE_CHIP_COLOR, PILL_RADIUS_DP)
        }
    row.addView(crest)
    row.addView(glyph)
    row.addView(title)
    row.addView(chevron)
    row.addView(spacer)
    row.addView(count)
    frame.addView(row)

    return object : BoardViewHolder(frame) {
      private var selectable = false

      init {
        // Cap the title width so the count chip stays visible once the row has measured.
        row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> syncTitleMax() }
      }

      private fun syncTitleMax() {
        // At density 1, a 400 px row has 368 px of inner width. The crest takes 18 plus 16 for the
        // title's two margins, the visible chevron 11, a fixed 8 and a 30 px chip, which leaves
        // 285 px for the title.
        val inner = row.width - row.paddingLeft - row.paddingRight
        if (inner <= 0) return
        val mark = (if (crest.isVisible) dpi(18f) else dpi(16f)) + dpi(16f)
        val chev = if (chevron.isVisible) dpi(11f) else 0
        count.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val budget = inner - mark - chev - dpi(8f) - count.measuredWidth
        // Only a positive budget that differs from the current one is applied. Setting maxWidth
        // requests a layout, and the equality check keeps that layout's listener from setting it
        // again.
        if (budget > 0 && title.maxWidth != budget) title.maxWidth = budget
      }
      override val primaryFocusView: View = row

      override fun bind(item: BoardRow) {
        // Holders are reused, so every field, visibility and listener is set again on each bind.
        selectable = item.selectable
        row.isFocusable = selectable
        title.text = item.title.orEmpty().uppercase()
        // A null count shows 0.
        count.text = (item.count ?: 0).toString()
        chevron.isVisible = selectable
        // A crest URL wins over the sport glyph. The unused view is hidden, and a hidden crest
        // also drops its image.
        if (!item.logoUrl.isNullOrEmpty()) {
          glyph.isVisible = false
          crest.isVisible = true
          crest.bind(item.logoUrl)
        } else {
          crest.isVisible = false
          crest.clear()
          glyph.isVisible = true
          glyph.slug = item.sport.orEmpty()
        }
        // A reused holder may already be focused, so the focus look is applied from the row's
        // current state.
        applyLeagueFocus(row.isFocused)
        syncTitleMax()
        // The listeners read bindingAdapterPosition when they fire instead of capturing a
        // position, so they stay correct after a diff shifts rows.
        row.onFocusChangeListener =
            View.OnFocusChangeListener { _, gained ->
              applyLeagueFocus(gained)
              if (gained) onRowGainedFocus(bindingAdapterPosition) else onRowLostFocus()
            }
        row.setOnKeyListener { _, keyCode, event ->
          when {
            // UP goes through the shared edge handling. Any key not matched below, including the
            // press of Center or Enter, is left to the system.
            keyCode == KeyEvent.KEYCODE_DPAD_UP -> handleUpKey(bindingAdapterPosition, event)
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                event.action == KeyEvent.ACTION_UP -> {
              // Selection fires on key up.
              if (selectable) {
                // The id is read from rows when the key fires. A holder without a position emits
                // nothing but still consumes the key.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                  emitRowEvent(
                      EVENT_ROW_SELECT,
                      rows[bindingAdapterPosition].id,
                      bindingAdapterPosition,
                  )
                }
                true
              } else false
            }
            else -> false
          }
        }
      }

      private fun applyLeagueFocus(focused: Boolean) {
        // Focus inverts the row to a light fill with dark ink, and every part is recoloured
        // together.
        row.background = roundedFill(if (focused) FOCUS_RING_COLOR else WHITE_WASH_COLOR, ROW_RADIUS_DP)
        title.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
        chevron.setTint(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
        glyph.tint = if (focused) FOCUS_INK_COLOR else GOLD_COLOR
        count.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
        count.background =
            roundedFill(if (focused) INK_WASH_COLOR else WHITE_CHIP_COLOR, PILL_RADIUS_DP)
      }

      override fun recycle() {
        // Cancels the crest load, so a late image does not land in a reused row.
        crest.clear()
      }
    }
  }

  /** Date separator row — not focusable. */
  private fun createDateHolder(): BoardViewHolder {
    val frame =
        FrameLayout(context).apply {
          layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
          // Only the sides get the focus inset, so the title lines up with the other rows' edges.
          setPadding(FOCUS_INSET_PX, dpi(8f), FOCUS_INSET_PX, dpi(4f))
        }
    val title =
        singleLineText(TEXT_SECONDARY_COLOR, 12f).apply {
          layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
          typeface = RivoFonts.bodyWeight(context, 800)
          letterSpacing = 0.8f / 12f
        }
    frame.addView(title)
    return object : BoardViewHolder(frame) {
      // With no focus view, focusRow never finds a target in this holder.
      override val primaryFocusView: View? = null

      override fun bind(item: BoardRow) {
        title.text = item.title.orEmpty().uppercase()
      }
    }
  }

  /**
   * Fixture row: a focusable main cell (home | time/status | away) and an optional focusable
   * bell cell beside it.
   */
  private fun createFixtureHolder(): BoardViewHolder {
    val root =
        object : LinearLayout(context) {
          // Focus given to the row itself (UP into a row not yet laid out) goes to the main cell,
          // not to its last focusable child, the bell.
          override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?) =
              findViewWithTag<View>(TAG_MAIN).requestFocus(direction, previouslyFocusedRect)
        }.apply {
          orientation = LinearLayout.HORIZONTAL
          layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
    val offsetFrame =
        FrameLayout(context).apply {
          // Zero width with weight 1 gives the main cell all the width the bell cell leaves.
          layoutParams =
              LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { bottomMargin = dpi(4f) }
          setPadding(FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX)
        }
    val main =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          // A fixed 56dp height, the same as the bell, so the two cells line up.
          layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dpi(56f))
          setPadding(dpi(16f), 0, dpi(16f), 0)
          background = roundedFill(SURFACE_COLOR, ROW_RADIUS_DP)
          isFocusable = true
          isFocusableInTouchMode = false
          tag = TAG_MAIN
        }
    // home team | time/status | away team
    val homeCrest =
        RivoFxCrestView(context).apply { layoutParams = LinearLayout.LayoutParams(dpi(26f), dpi(26f)) }
    val homeGlyph =
        RivoFxSportGlyphView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dpi(22f), dpi(22f))
          isVisible = false
        }
    val homeText =
        singleLineText(TEXT_PRIMARY_COLOR, 13f).apply {
          typeface = RivoFonts.body(context, true)
          layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dpi(8f) }
        }
    val homeHost =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          // The home and away hosts both take weight 1, so the fixed 128dp time column sits in the
          // middle.
          layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
          addView(homeCrest)
          addView(homeGlyph)
          addView(homeText)
        }
    val big =
        TextView(context).apply {
          textSize = 16f
          includeFontPadding = false
          typeface = RivoFonts.mono(context, true)
          letterSpacing = 0.5f / 16f
          setTextColor(TEXT_PRIMARY_COLOR)
          gravity = Gravity.CENTER
        }
    val sub =
        singleLineText(TEXT_SECONDARY_COLOR, 12f).apply {
          typeface = RivoFonts.mono(context, true)
          letterSpacing = 0.6f / 12f
          gravity = Gravity.CENTER
          layoutParams =
              LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpi(1f) }
        }
    val bigHost =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER
          layoutParams = LinearLayout.LayoutParams(dpi(128f), MATCH_PARENT)
          addView(big)
          addView(sub)
        }
    val awayText =
        singleLineText(TEXT_PRIMARY_COLOR, 13f).apply {
          typeface = RivoFonts.body(context, true)
          gravity = Gravity.END
          layoutParams =
              LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dpi(8f) }
        }
    val awayCrest =
        RivoFxCrestView(context).apply { layoutParams = LinearLayout.LayoutParams(dpi(26f), dpi(26f)) }
    val awayHost =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL or Gravity.END
          layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
          addView(awayText)
          addView(awayCrest)
        }
    main.addView(homeHost)
    main.addView(bigHost)
    main.addView(awayHost)
    offsetFrame.addView(main)

    // Bell cell beside the main cell, padded the same way.
    val bellCell =
        FrameLayout(context).apply {
          layoutParams =
              LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginStart = dpi(2f)
                bottomMargin = dpi(4f)
              }
          setPadding(FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX)
          // Hidden until bind, which shows it only for rows with bellVisible.
          isVisible = false
        }
    val bell =
        FrameLayout(context).apply {
          layoutParams = FrameLayout.LayoutParams(dpi(44f), dpi(56f))
          background = roundedFill(SURFACE_COLOR, ROW_RADIUS_DP)
          isFocusable = true
          isFocusableInTouchMode = false
          tag = TAG_BELL
        }
    val bellGlyph =
        RivoFxBellGlyphView(context).apply {
          layoutParams =
              FrameLayout.LayoutParams(dpi(16f), dpi(16f), Gravity.CENTER)
        }
    bell.addView(bellGlyph)
    bellCell.addView(bell)

    root.addView(offsetFrame)
    root.addView(bellCell)

    return object : BoardViewHolder(root) {
      override val primaryFocusView: View = main

      private var bigIsGold = false
      private var subTone: String? = null
      private var bellSet = false
      private var bellFailed = false
      private var bellBusy = false

      override fun bind(item: BoardRow) {
        homeText.text = item.homeTeam.orEmpty()
        awayText.text = item.awayTeam.orEmpty()
        big.text = item.big.orEmpty()
        bigIsGold = item.bigTone == "gold"
        sub.text = item.sub.orEmpty()
        sub.isVisible = !item.sub.isNullOrEmpty()
        subTone = item.subTone
        // Single-entry rows show the sport glyph on the home side and no crests.
        if (item.single) {
          homeCrest.isVisible = false
          homeCrest.clear()
          homeGlyph.isVisible = true
          homeGlyph.slug = item.sport.orEmpty()
          awayHost.visibility = View.INVISIBLE // keeps its space so the time column stays centred
        } else {
          homeGlyph.isVisible = false
          homeCrest.isVisible = true
          // A null or empty logo clears the crest, leaving an empty plate.
          homeCrest.bind(item.homeLogo)
          awayHost.visibility = View.VISIBLE
          awayCrest.bind(item.awayLogo)
        }
        // The bell flags are copied into holder fields because applyBellFocus reads them again on
        // later focus changes.
        bellSet = item.bellSet
        bellFailed = item.bellFailed
        bellBusy = item.bellBusy
        bellCell.isVisible = item.bellVisible
        // A busy bell is dimmed but stays enabled and focusable; its key listener refuses
        // selection instead.
        bell.alpha = if (bellBusy) 0.55f else 1f
        bell.isEnabled = true
        // Both cells are recoloured from their current focus, since a reused holder may already
        // hold focus.
        applyMainFocus(main.isFocused)
        applyBellFocus(bell.isFocused)

        main.onFocusChangeListener =
            View.OnFocusChangeListener { _, gained ->
              applyMainFocus(gained)
              if (gained) onRowGainedFocus(bindingAdapterPosition) else onRowLostFocus()
            }
        main.setOnKeyListener { _, keyCode, event ->
          when {
            keyCode == KeyEvent.KEYCODE_DPAD_UP -> handleUpKey(bindingAdapterPosition, event)
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                event.action == KeyEvent.ACTION_UP -> {
              // Selection fires on key up.
              if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                emitRowEvent(
                    EVENT_ROW_SELECT,
                    rows[bindingAdapterPosition].id,
                    bindingAdapterPosition,
                )
              }
              // Fixture rows always consume the selection key, even when the holder has no
              // position.
              true
            }
            else -> false
          }
        }

        bell.onFocusChangeListener =
            View.OnFocusChangeListener { _, gained ->
              applyBellFocus(gained)
              if (gained) onRowGainedFocus(bindingAdapterPosition) else onRowLostFocus()
            }
        bell.setOnKeyListener { _, keyCode, event ->
          when {
            keyCode == KeyEvent.KEYCODE_DPAD_UP -> handleUpKey(bindingAdapterPosition, event)
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                event.action == KeyEvent.ACTION_UP -> {
              // A busy bell leaves Center and Enter unconsumed and sends no event.
              if (!bellBusy) {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                  emitRowEvent(
                      EVENT_BELL_SELECT,
                      rows[bindingAdapterPosition].id,
                      bindingAdapterPosition,
                  )
                }
                true
              } else false
            }
            else -> false
          }
        }
      }

      private fun applyMainFocus(focused: Boolean) {
        main.background =
            roundedFill(if (focused) FOCUS_RING_COLOR else SURFACE_COLOR, ROW_RADIUS_DP)
        homeText.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
        awayText.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
        homeGlyph.tint = if (focused) FOCUS_INK_COLOR else GOLD_COLOR
        // A gold time keeps its colour when focused.
        big.setTextColor(
            when {
              bigIsGold -> GOLD_COLOR
              focused -> FOCUS_INK_COLOR
              else -> TEXT_PRIMARY_COLOR
            },
        )
        sub.setTextColor(
            when {
              // Explicit tones keep their colour when focused.
              subTone == "danger" -> DANGER_COLOR
              subTone == "gold" -> GOLD_COLOR
              subTone == "live" -> LIVE_COLOR
              focused -> FOCUS_INK_COLOR
              else -> TEXT_SECONDARY_COLOR
            },
        )
      }

      private fun applyBellFocus(focused: Boolean) {
        // The priority is focus, then failed, then set, so a bell that is both set and failed
        // shows the failed outline.
        bell.background =
            when {
              focused -> roundedFill(FOCUS_RING_COLOR, ROW_RADIUS_DP)
              bellFailed ->
                  roundedStroke(SURFACE_COLOR, LIVE_EDGE_COLOR, ROW_RADIUS_DP, dpi(1f))
              bellSet -> roundedFill(GOLD_SOFT_COLOR, ROW_RADIUS_DP)
              else -> roundedFill(SURFACE_COLOR, ROW_RADIUS_DP)
            }
        bellGlyph.setTint(
            when {
              focused -> FOCUS_INK_COLOR
              bellFailed -> LIVE_COLOR
              bellSet -> GOLD_COLOR
              else -> TEXT_SECONDARY_COLOR
            },
        )
      }

      override fun recycle() {
        // Both crests are cleared here, since bind for a single row clears only the home crest and
        // the away crest may still hold an image.
        homeCrest.clear()
        awayCrest.clear()
      }
    }
  }

  /**
   * One line, ending in an ellipsis when the text does not fit; the size is in sp.
   */
  private fun singleLineText(@ColorInt color: Int, sizeSp: Float) =
      TextView(context).apply {
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        textSize = sizeSp
        setTextColor(color)
      }

  companion object {
    /**
     * View type codes for getItemViewType; only their being distinct matters.
     */
    private const val VIEW_LEAGUE = 1
    private const val VIEW_FIXTURE = 2
    private const val VIEW_DATE = 3
    private const val KIND_LEAGUE = "league"
    private const val KIND_FIXTURE = "fixture"
    private const val LEVEL_DATE = "date"

    /**
     * Event names sent to JS; a JS handler fires only if the host registers the same name.
     */
    const val EVENT_ROW_FOCUS = "onRowFocus"
    const val EVENT_BELL_SELECT = "onBellSelect"
    const val EVENT_ROW_SELECT = "onRowSelect"
    const val EVENT_EXIT_UP = "onExitUp"
  }
}

/** Team or league crest on the rounded raised plate; `bind(null)` or `clear()` empties it. */
internal class RivoFxCrestView(context: Context) : FrameLayout(context) {
  private val image =
      ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
      }

  init {
    // The plate's stroke is 1 px at every density, and the 2dp padding keeps the image inside the
    // rounded outline.
    background = roundedStroke(SURFACE_RAISED_COLOR, OUTLINE_COLOR, CREST_RADIUS_DP, 1)
    setPadding(dpi(2f), dpi(2f), dpi(2f), dpi(2f))
    addView(image)
  }

  fun bind(url: String?) {
    // A null or empty URL clears the plate instead of starting a load.
    val model = rivoGlideModel(url) ?: return clear()
    // The request is tied to the ImageView, and a new load into it replaces the previous one. The
    // image is decoded at CREST_ART_PX square whatever the view's size, and the resized result is
    // what is cached on disk.
    Glide.with(image)
        .load(model)
        .override(CREST_ART_PX, CREST_ART_PX)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(image)
  }

  fun clear() {
    // Cancels any running request and drops the current drawable.
    Glide.with(image).clear(image)
    image.setImageDrawable(null)
  }
}

/** Right-pointing chevron stroke on a 24-unit grid, in one tint. */
internal class RivoFxChevronView(context: Context) : View(context) {
  private val paint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = TEXT_SECONDARY_COLOR
      }
  private val path = Path()

  fun setTint(color: Int) {
    // Redraws only when the colour actually changes.
    if (paint.color == color) return
    paint.color = color
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Scales a 24-unit design grid to the smaller side. A 22 px view gives s ≈ 0.92, a stroke of
    // 2.75 px and points (7.3, 3.7), (14.7, 11) and (7.3, 18.3).
    val s = minOf(width, height) / 24f
    paint.strokeWidth = 3f * s
    path.reset()
    path.moveTo(8f * s, 4f * s)
    path.lineTo(16f * s, 12f * s)
    path.lineTo(8f * s, 20f * s)
    canvas.drawPath(path, paint)
  }
}

/** Filled bell glyph on a 24-unit grid, in one tint. */
internal class RivoFxBellGlyphView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val path = Path()
  /**
   * The tint is kept in a field and copied to the paint at draw time.
   */
  private var tint = TEXT_SECONDARY_COLOR

  fun setTint(color: Int) {
    if (tint == color) return
    tint = color
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Uses the same 24-unit grid as the chevron. The body outline is closed and filled, then a
    // circle of radius 2 units at (12, 20.5) is drawn below it with the same paint.
    val s = minOf(width, height) / 24f
    path.reset()
    path.moveTo(12f * s, 2.5f * s)
    path.cubicTo(7.5f * s, 2.5f * s, 5.5f * s, 6f * s, 5.5f * s, 10f * s)
    path.lineTo(5.5f * s, 15f * s)
    path.lineTo(3.5f * s, 18f * s)
    path.lineTo(20.5f * s, 18f * s)
    path.lineTo(18.5f * s, 15f * s)
    path.lineTo(18.5f * s, 10f * s)
    path.cubicTo(18.5f * s, 6f * s, 16.5f * s, 2.5f * s, 12f * s, 2.5f * s)
    path.close()
    paint.color = tint
    canvas.drawPath(path, paint)
    canvas.drawCircle(12f * s, 20.5f * s, 2f * s, paint)
  }
}
