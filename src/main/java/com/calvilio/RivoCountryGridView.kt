package com.calvilio

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import kotlin.math.roundToInt

/**
 * D-pad country grid: one card per country, showing a flag emoji or a
 * crest logo, the country name and a count label. Bucket cards get the
 * gold tint.
 *
 * Up from the top row emits `onExitUp`; focus moves emit `onCardFocus`
 * and Center/Enter emits `onCardSelect`, both with `{ id, index }`.
 *
 * Setters: items, columns (default 5), focusNonce (a new non-zero value
 * re-grabs entry focus) and covered (handed to the focus watchdog; also
 * drops any pending focus grab).
 */
class RivoCountryGridView(context: Context) : FrameLayout(context) {

  data class Cell(
    val id: String,
    val flag: String,
    val name: String,
    val countLabel: String,
    val bucket: Boolean,
    /** Crest logo URL, or null to show the flag emoji instead. */
    val logoUrl: String? = null
  )

  private val items = ArrayList<Cell>()

  // Keeps D-pad moves inside the grid: no wrapping at row edges, Up from
  // the top row stays put, and Down from a short column lands on the last
  // card.
  private class CountryGridLayoutManager(
    context: Context,
    spanCount: Int
  ) : GridLayoutManager(context, spanCount) {
    /**
     * Returning the focused view keeps focus where it is, and returning null falls back to the
     * default focus search. With 12 items and 5 columns, lastPos is 11 and lastRowStart is 10, so
     * Down from 7 lands on 11, while Down from 4 lands on 9.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
      val item = findContainingItemView(focused) ?: return null
      val position = getPosition(item)
      // A stale or out-of-range position keeps focus in place rather than guessing a neighbour.
      if (position == RecyclerView.NO_POSITION || position >= itemCount) {
        return focused
      }

      val span = spanCount
      val total = itemCount
      val col = position % span
      val lastPos = total - 1
      val lastRowStart = (lastPos / span) * span
      return when (direction) {
        View.FOCUS_LEFT -> if (col == 0) focused else findViewByPosition(position - 1) ?: focused
        View.FOCUS_RIGHT ->
          if (col == span - 1 || position == lastPos) focused
          else findViewByPosition(position + 1) ?: focused
        View.FOCUS_UP ->
          if (position < span) focused else findViewByPosition(position - span)
        View.FOCUS_DOWN -> {
          val below = position + span
          if (below < total) findViewByPosition(below)
          else if (position < lastRowStart) findViewByPosition(lastPos)
          else focused
        }
        else -> null
      }
    }
  }

  private val gridLayoutManager = CountryGridLayoutManager(context, DEFAULT_COLUMNS)
  private val recyclerView = RecyclerView(context).apply {
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    layoutManager = gridLayoutManager
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    // Only the card frames take focus, never the list itself.
    isFocusable = false
    // Focus is restored by hand, through pendingFocusPos and setItems, rather than by the recycler
    // after layout.
    preserveFocusAfterLayout = false
    itemAnimator = null
    // The list's own size never depends on the adapter contents.
    setHasFixedSize(true)
    // 15 cached views hold three full rows at the default 5 columns.
    setItemViewCacheSize(15)
    // Bottom padding so the last row can scroll clear of the bottom edge.
    clipToPadding = false
    setPadding(0, 0, 0, dp(LIST_PAD_BOTTOM_DP))
    addItemDecoration(GridGapDecoration())
  }
  private val cardAdapter = CardAdapter()
  // Keeps focus inside the grid; consults `covered` to stand down.
  private val focusWatchdog =
    RivoFocusWatchdog(this, { covered })

  private var lastFocusedIndex = 0
  private var gridHasFocus = false
  private var sawUpDown = false
  private var autoFocusRequested = false
  private var lastFocusNonce = 0
  private var covered = false
  // Adapter position waiting for its view to attach so it can take focus;
  // -1 when nothing is pending.
  private var pendingFocusPos = -1
  private val grabRetry = Runnable {
    // The retry only fires while uncovered, shown, with no focus already inside the grid, and with
    // items present.
    if (!covered && recyclerView.isShown && !recyclerView.hasFocus() && items.isNotEmpty()) {
      focusCell(lastFocusedIndex)
    }
  }

  // Self-driven measure + layout at the current size; the laid-out size
  // is remembered so requestLayout only reposts on a real size change.
  private var lastLaidOutWidth = -1
  private var lastLaidOutHeight = -1
  private val measureAndLayout = Runnable {
    // A zero-sized view is skipped, and the remembered size stays as it was, so the next
    // requestLayout posts again.
    if (width <= 0 || height <= 0) return@Runnable
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
    lastLaidOutWidth = width
    lastLaidOutHeight = height
  }

  /**
   * Posts a fresh measure + layout pass whenever the size differs from
   * the one last laid out.
   */
  override fun requestLayout() {
    super.requestLayout()
    // An unchanged size returns early. setItems, setColumns and focusCell post their own pass
    // regardless of size.
    if (width == lastLaidOutWidth && height == lastLaidOutHeight) return
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  init {
    recyclerView.adapter = cardAdapter
    // Completes a focusCell() that had to scroll first: the target card
    // takes focus as soon as its view attaches.
    recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
      override fun onChildViewAttachedToWindow(view: View) {
        if (pendingFocusPos == -1) return
        val holder = recyclerView.getChildViewHolder(view) ?: return
        // A pending target matches only the holder that is bound to that adapter position. Any
        // other attaching view leaves the target pending.
        if (holder.bindingAdapterPosition == pendingFocusPos) {
          pendingFocusPos = -1
          view.requestFocus()
        }
      }

      override fun onChildViewDetachedFromWindow(view: View) {
      }
    })
    addView(recyclerView)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    // The watchdog is released before the view leaves the window.
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  fun setItems(newItems: List<Cell>) {
    // Data-class equality makes a list with equal content a no-op.
    if (newItems == items) return
    // Read before the diff is dispatched, while positions still match the old list.
    val focusedId = focusedCellId()
    val hadFocus = focusedId != null
    // A snapshot is needed because `items` is cleared below while the diff callback still reads
    // the old entries.
    val oldItems = items.toList()
    // DiffUtil instead of a blanket notifyDataSetChanged().
    val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
      override fun getOldListSize(): Int = oldItems.size
      override fun getNewListSize(): Int = newItems.size
      override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
        oldItems[oldPos].id == newItems[newPos].id
      override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
        oldItems[oldPos] == newItems[newPos]
    }, false)
    items.clear()
    items.addAll(newItems)
    diff.dispatchUpdatesTo(cardAdapter)
    if (items.isEmpty()) {
      lastFocusedIndex = 0
      pendingFocusPos = -1
      return
    }
    // Keyed items: when the focused card is still present, follow it to
    // its new position.
    val heldIndex = focusedId?.let { id -> items.indexOfFirst { it.id == id } } ?: -1
    // When the focused card is gone, the old index is clamped. For example, 9 with a new list of 4
    // becomes 3.
    lastFocusedIndex = if (heldIndex >= 0) heldIndex
    else lastFocusedIndex.coerceIn(0, items.lastIndex)
    // The focused card is gone: move focus to the clamped last index.
    if (hadFocus && heldIndex < 0 && !covered) {
      // Posted so that focus is requested after the dispatched updates have been laid out.
      post { focusCell(lastFocusedIndex) }
    }
    // Re-run the measure + layout pass for the new data.
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * Span count for both the grid LayoutManager and the gap decoration.
   * The decoration reads this at layout time, so a column change sets the
   * span count, invalidates the decoration and posts a layout pass.
   */
  private var columns = DEFAULT_COLUMNS

  fun setColumns(n: Int) {
    // Zero or negative values become a single column.
    val newColumns = n.coerceAtLeast(1)
    if (newColumns == columns) return
    columns = newColumns
    gridLayoutManager.spanCount = newColumns
    recyclerView.invalidateItemDecorations()
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  // One-shot entry focus, posted to the next frame so cells are laid out.
  fun requestFocusPreferred() {
    // Never reset, so this fires at most once for the life of the view. Later grabs come from
    // setFocusNonce.
    if (autoFocusRequested) return
    autoFocusRequested = true
    post { grabEntryFocus() }
  }

  // Every new non-zero nonce re-grabs entry focus.
  fun setFocusNonce(nonce: Int) {
    // A zero nonce and a repeated nonce are both ignored.
    if (nonce == 0 || nonce == lastFocusNonce) return
    lastFocusNonce = nonce
    post { grabEntryFocus() }
  }

  // While covered, no focus grab is retried or completed.
  fun setCovered(value: Boolean) {
    if (covered == value) return
    covered = value
    if (value) {
      // Cancels both kinds of deferred grab: the delayed retry and a scroll-then-focus.
      recyclerView.removeCallbacks(grabRetry)
      pendingFocusPos = -1
    }
  }

  private fun grabEntryFocus() {
    if (covered || items.isEmpty()) return
    focusCell(lastFocusedIndex)
    // Second attempt shortly after, in case the card was not ready yet.
    recyclerView.removeCallbacks(grabRetry)
    recyclerView.postDelayed(grabRetry, FOCUS_RETRY_MS)
  }

  private fun focusCell(index: Int) {
    if (items.isEmpty()) return
    val target = index.coerceIn(0, items.lastIndex)
    val holder = recyclerView.findViewHolderForAdapterPosition(target)
    if (holder != null) {
      pendingFocusPos = -1
      holder.itemView.requestFocus()
    } else {
      // Not laid out: scroll the target into view and let the attach-state
      // listener focus it.
      pendingFocusPos = target
      // Offset 0 scrolls the target's row to the top of the list. The pass lays the scroll out.
      gridLayoutManager.scrollToPositionWithOffset(target, 0)
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  private fun focusedCellId(): String? {
    val focused = recyclerView.findFocus() ?: return null
    // Resolve the focused view to the item view that contains it.
    val container = gridLayoutManager.findContainingItemView(focused) ?: return null
    val pos = recyclerView.getChildAdapterPosition(container)
    return if (pos >= 0 && pos < items.size) items[pos].id else null
  }

  // Remembers the focused card and reports it as onCardFocus.
  private fun onCellGainedFocus(position: Int) {
    if (position == RecyclerView.NO_POSITION) return
    // A fresh entry clears sawUpDown, so an Up release whose press began outside the grid never
    // emits onExitUp.
    if (!gridHasFocus) {
      gridHasFocus = true
      sawUpDown = false
    }
    lastFocusedIndex = position
    // The position comes from a holder that is bound to `items`, so it indexes the current list.
    emitCardEvent(EVENT_CARD_FOCUS, items[position].id, position)
  }

  // Derives focus loss one frame later from the recycler's own focus
  // state. lastFocusedIndex is kept as the anchor for the next entry.
  private fun onCellLostFocus() {
    // Posted so that a move between two cards, which loses focus and then gains it, is judged
    // after the new card has taken focus.
    post {
      val nowFocused = recyclerView.hasFocus()
      if (nowFocused != gridHasFocus) {
        gridHasFocus = nowFocused
      }
    }
  }

  private fun handleUpKey(position: Int, event: KeyEvent): Boolean {
    // Uses `columns`, which always matches the layout manager's span count.
    if (position == RecyclerView.NO_POSITION || position >= columns) {
      return false // let RecyclerView's default up-move run
    }
    // Top row: consume Up and emit onExitUp on release, but only when the
    // press also started here.
    when (event.action) {
      KeyEvent.ACTION_DOWN -> sawUpDown = true
      KeyEvent.ACTION_UP -> {
        if (sawUpDown) {
          sawUpDown = false
          emitEmptyEvent(EVENT_EXIT_UP)
        }
      }
    }
    // In the top row both the press and the release are consumed, so the default up-move never
    // leaves the grid.
    return true
  }

  private fun emitCardEvent(eventName: String, cellId: String, index: Int) {
    // The context must be a ReactContext, or this cast throws.
    val reactContext = (context as ReactContext)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?: return
    dispatcher.dispatchEvent(
      CardEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, cellId, index)
    )
  }

  private fun emitEmptyEvent(eventName: String) {
    val reactContext = (context as ReactContext)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?: return
    dispatcher.dispatchEvent(
      EmptyEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName)
    )
  }

  private inner class CardAdapter : RecyclerView.Adapter<CardViewHolder>() {
    init {
      // Stable ids come from the items' own ids.
      setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = rivoStableId(items[position].id)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
      // Focusable frame around the card; the inset leaves room for the
      // focus look without clipping.
      val frame = FrameLayout(context).apply {
        layoutParams = RecyclerView.LayoutParams(
          RecyclerView.LayoutParams.MATCH_PARENT,
          dp(CARD_H_DP) + focusInsetPx * 2
        )
        setPadding(focusInsetPx, focusInsetPx, focusInsetPx, focusInsetPx)
        // Focus parks on the frame, not the card.
        isFocusable = true
        // Only D-pad focus lands here. A touch does not focus the frame.
        isFocusableInTouchMode = false
      }
      val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          dp(CARD_H_DP)
        )
        setPadding(dp(CARD_PAD_H_DP), dp(CARD_PAD_V_DP), dp(CARD_PAD_H_DP), dp(CARD_PAD_V_DP))
      }
      val flag = TextView(context).apply {
        textSize = FLAG_SP
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        // One emoji line at a fixed height so the text below lines up
        // across cards.
        maxLines = 1
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(FLAG_LINE_H_DP)).apply {
          bottomMargin = dp(FLAG_MARGIN_BOTTOM_DP)
        }
      }
      val name = TextView(context).apply {
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        textSize = NAME_SP
        typeface = RivoFonts.bodyWeight(context, 700)
        setTextColor(TEXT_PRIMARY_COLOR)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      }
      val count = TextView(context).apply {
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        textSize = COUNT_SP
        typeface = RivoFonts.mono(context)
        setTextColor(TEXT_SECONDARY_COLOR)
        layoutParams =
          LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ).apply {
            topMargin = dp(COUNT_MARGIN_TOP_DP)
          }
      }
      // Crest logo that replaces the flag when the cell has a logoUrl;
      // hidden until bind.
      val logo = RivoRailCrestView(context, dp(LOGO_SIZE_DP), false).apply {
        layoutParams =
          LinearLayout.LayoutParams(dp(LOGO_W_DP), dp(LOGO_SIZE_DP)).apply {
            bottomMargin = dp(FLAG_MARGIN_BOTTOM_DP)
          }
        visibility = View.GONE
      }
      // The logo sits above the flag. Binding shows exactly one of the two.
      card.addView(logo)
      card.addView(flag)
      card.addView(name)
      card.addView(count)
      frame.addView(card)
      val holder = CardViewHolder(
        root = frame,
        card = card,
        logoView = logo,
        flagView = flag,
        nameView = name,
        countView = count,
        bucket = false
      )

      frame.setOnFocusChangeListener { _, hasFocus ->
        applyCardState(holder, hasFocus)
        // The position can be NO_POSITION while the holder is being rebound. onCellGainedFocus
        // ignores that value.
        if (hasFocus) onCellGainedFocus(holder.bindingAdapterPosition) else onCellLostFocus()
      }
      // Up and Center/Enter are handled on the frame itself.
      frame.setOnKeyListener { _, keyCode, event ->
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_UP -> {
            handleUpKey(holder.bindingAdapterPosition, event)
          }
          KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            // Select on ACTION_UP only.
            if (event.action == KeyEvent.ACTION_UP) {
              val pos = holder.bindingAdapterPosition
              if (pos != RecyclerView.NO_POSITION) {
                emitCardEvent(EVENT_CARD_SELECT, items[pos].id, pos)
              }
              // Only the release is consumed. The press returns false and travels on.
              true
            } else false
          }
          else -> false
        }
      }
      return holder
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
      val item = items[position]
      holder.bucket = item.bucket
      holder.flagView.text = item.flag
      // Flag emoji by default; a non-empty logoUrl shows the crest instead.
      // Binding null clears a recycled holder's previous logo.
      val logoUrl = item.logoUrl
      if (!logoUrl.isNullOrEmpty()) {
        holder.flagView.visibility = View.GONE
        holder.logoView.visibility = View.VISIBLE
        holder.logoView.bind(logoUrl)
      } else {
        holder.logoView.visibility = View.GONE
        holder.logoView.bind(null)
        holder.flagView.visibility = View.VISIBLE
      }
      holder.nameView.text = item.name
      holder.countView.text = item.countLabel
      // A recycled holder may carry another item's focus look, so its state is repainted from the
      // frame's current focus.
      applyCardState(holder, holder.root.isFocused)
    }
  }

  private class CardEvent(
    surfaceId: Int,
    viewId: Int,
    private val eventName: String,
    private val cellId: String,
    private val index: Int
  ) : Event<CardEvent>(surfaceId, viewId) {
    override fun getEventName(): String = eventName
    // Only focus moves coalesce; a select must never merge with another
    // event.
    override fun canCoalesce(): Boolean = eventName == EVENT_CARD_FOCUS
    override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("id", cellId)
        putInt("index", index)
      }
  }

  private class EmptyEvent(
    surfaceId: Int,
    viewId: Int,
    private val eventName: String
  ) : Event<EmptyEvent>(surfaceId, viewId) {
    override fun getEventName(): String = eventName
    override fun getEventData(): WritableMap = Arguments.createMap()
    override fun canCoalesce(): Boolean = false
  }

  private inner class GridGapDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      val position = parent.getChildAdapterPosition(view)
      if (position == RecyclerView.NO_POSITION) return
      val cols = columns.coerceAtLeast(1)
      val gap = dp(GAP_DP)
      // Spread the horizontal gap evenly across the columns so all cells
      // keep the same width; every row gets the gap below it.
      val col = position % cols
      // The left and right offsets of neighbouring cells add up to one gap. With a 16 px gap and 5
      // columns, the offsets (left, right) run (0,13), (3,10), (6,7), (9,4), (12,0). Each cell
      // then loses about gap × (cols − 1) / cols, give or take a pixel of integer rounding.
      outRect.left = (gap * col) / cols
      outRect.right = gap - (gap * (col + 1)) / cols
      outRect.top = 0
      // The last row also gets this gap, on top of the list's bottom padding.
      outRect.bottom = gap
    }
  }

  private class CardViewHolder(
    val root: FrameLayout,
    val card: LinearLayout,
    val logoView: RivoRailCrestView,
    val flagView: TextView,
    val nameView: TextView,
    val countView: TextView,
    var bucket: Boolean
  ) : RecyclerView.ViewHolder(root)

  // Focused cards get the light plate with dark ink; bucket cards the gold
  // tint and edge; all others the plain surface without a visible border.
  private fun applyCardState(holder: CardViewHolder, focused: Boolean) {
    holder.card.background = when {
      // Focus wins over bucket. A stroke colour of 0 draws the 1 dp border fully transparent.
      focused -> cardDrawable(FOCUS_RING_COLOR, 0)
      holder.bucket -> cardDrawable(GOLD_SOFT_COLOR, GOLD_EDGE_COLOR)
      else -> cardDrawable(SURFACE_COLOR, 0)
    }
    holder.nameView.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
    holder.countView.setTextColor(if (focused) FOCUS_INK_DIM_COLOR else TEXT_SECONDARY_COLOR)
  }

  private fun cardDrawable(fill: Int, stroke: Int): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(CARD_RADIUS_DP).toFloat()
      setColor(fill)
      setStroke(dp(CARD_BORDER_W_DP), stroke)
    }

  /**
   * Rounded to the nearest pixel. For example, 8 dp at density 1.5 is 12 px.
   */
  private fun dp(value: Int): Int =
    (value * resources.displayMetrics.density).roundToInt()

  private fun dpf(value: Float): Int =
    (value * resources.displayMetrics.density).roundToInt()

  // Inset between the focusable frame and the card, per side.
  private val focusInsetPx: Int get() = dpf(2.5f)

  companion object {
    const val DEFAULT_COLUMNS = 5
    const val EVENT_CARD_SELECT = "onCardSelect"
    // Focus-move report. Data: { id, index }.
    const val EVENT_CARD_FOCUS = "onCardFocus"
    const val EVENT_EXIT_UP = "onExitUp"

    private const val CARD_H_DP = 88
    private const val CARD_PAD_H_DP = 16
    private const val CARD_PAD_V_DP = 8
    private const val GAP_DP = 8
    private const val CARD_RADIUS_DP = 10
    private const val CARD_BORDER_W_DP = 1
    private const val FLAG_SP = 22f
    // Fixed flag line height, so a wrap_content row sized by emoji
    // metrics can't shift the text from card to card.
    private const val FLAG_LINE_H_DP = 28
    private const val FLAG_MARGIN_BOTTOM_DP = 4
    // Crest logo box in the card.
    private const val LOGO_W_DP = 58
    private const val LOGO_SIZE_DP = 34
    private const val NAME_SP = 13f
    private const val COUNT_SP = 12f
    private const val COUNT_MARGIN_TOP_DP = 1
    private const val LIST_PAD_BOTTOM_DP = 51
    // Delay before the one extra entry-focus attempt.
    private const val FOCUS_RETRY_MS = 64L

    // Card palette: dark surface, light text, white focus plate, gold for
    // bucket cards.
    private val SURFACE_COLOR = Color.parseColor("#131316")
    private val TEXT_PRIMARY_COLOR = Color.parseColor("#F5F5F7")
    private val TEXT_SECONDARY_COLOR = Color.parseColor("#9A9AA2")
    private val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
    private val FOCUS_INK_COLOR = Color.parseColor("#111113")
    // Alpha 158 of 255, about 62% of the focus ink.
    private val FOCUS_INK_DIM_COLOR = Color.argb(158, 17, 17, 19)
    private val GOLD_EDGE_COLOR = Color.argb(115, 232, 180, 74)
    private val GOLD_SOFT_COLOR = Color.argb(36, 232, 180, 74)
  }
}
