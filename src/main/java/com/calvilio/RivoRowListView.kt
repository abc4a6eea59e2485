/*
 * Hosts a RecyclerView of rows pushed from React Native and drives D-pad focus through it. setRows
 * diffs the new list against the old one, keeps focus on a row whose id survives, and sets
 * focusPending when focus has to move. drainPendingFocus retries a frame later, and again from the
 * child-attach and layout callbacks, until the target row's main cell takes focus. The layout
 * manager's focus-search hook keeps LEFT, RIGHT and DOWN within the rows. Each cell's key listener
 * handles UP and select, and maybeReachEnd runs on attach and on scroll. Events go to JS under
 * this view's React tag.
 */
package com.calvilio

import android.content.Context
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
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

/**
 * D-pad row list: full-width rows, each a main cell (image, title, subtitle, tag, meta) and an
 * optional action cell beside it, reached with RIGHT and left with LEFT. UP on the top row exits
 * on its release; nearing the end asks JS for more. Focus, select and action are reported with
 * `{ id, index }`.
 *
 * While covered, pending focus requests are dropped and the list does not move focus on its own.
 */
class RivoRowListView(context: Context) : FrameLayout(context) {

  /**
   * Rows compare structurally on every field; setRows relies on this for its early return and for
   * DiffUtil's content check.
   */
  data class Row(
      val id: String,
      val kind: String,
      val title: String,
      val subtitle: String?,
      val meta: String?,
      val tag: String?,
      val tagTone: String?, // "gold" | "live" | "danger" | null
      val imageUrl: String?,
      val imageShape: String, // "none" | "round" | any other shape is a rounded square
      val actionLabel: String?,
      val gold: Boolean,
  )

  /**
   * The watchdog reads covered through a lambda, so every check sees the current value.
   */
  private val focusWatchdog = RivoFocusWatchdog(this, { covered })

  private val rows = mutableListOf<Row>()
  private var covered = false
  /**
   * Set when a row must take focus; cleared once a main cell accepts it, or when the list is
   * covered or emptied.
   */
  private var focusPending = false
  /**
   * An id looked up only at drain time, so an id that is no longer in rows falls back to
   * lastFocusedIndex.
   */
  private var pendingTargetId: String? = null
  /**
   * This is the fallback target for pending focus, and it is clamped into range whenever rows
   * change.
   */
  private var lastFocusedIndex = 0
  private var preferredFocusConsumed = false
  /**
   * A repeat of the last nonce is ignored, so sending the same props again does not move focus
   * again.
   */
  private var lastFocusNonce = 0
  private var listHasFocus = false
  /** Set by an UP press on the top row; onExitUp fires only on the release that follows it. */
  private var sawUpDown = false
  /** Row count at the last onEndReached, so one list size asks only once. */
  private var lastEndReachedCount = -1

  private val listLayoutManager =
      object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
        // Returning `focused` holds focus; null lets the default search run.
        override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
          // Focus that is not inside an item view falls through to the default search.
          val host = findContainingItemView(focused) ?: return null
          val pos = getPosition(host)
          // A row that is being removed or is not yet bound holds focus, rather than letting the
          // search jump elsewhere.
          if (pos == RecyclerView.NO_POSITION || pos >= rows.size) return focused
          return when (direction) {
            // LEFT from the action cell returns to the same row's main cell; LEFT from the main
            // cell falls through to the default search.
            View.FOCUS_LEFT ->
                if (focused.tag == TAG_ACTION) host.findViewWithTag(TAG_MAIN) ?: focused else null
            View.FOCUS_RIGHT -> {
              val action = host.findViewWithTag<View>(TAG_ACTION)
              // RIGHT stays within the row. It goes from main to a shown action cell; otherwise
              // focus holds, as on a row whose empty actionLabel hides the cell.
              if (focused.tag == TAG_MAIN && action != null && action.isShown) action else focused
            }
            // DOWN on the last row stays; the list is never left downwards.
            View.FOCUS_DOWN -> if (pos >= rows.lastIndex) focused else null
            else -> null
          }
        }
      }
  private val listAdapter = RowAdapter()
  private val recyclerView =
      RecyclerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        layoutManager = listLayoutManager
        // The RecyclerView itself never takes focus; only the main and action cells inside rows
        // do.
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        setPreserveFocusAfterLayout(true)
        itemAnimator = null
        clipToPadding = false
        // With clipToPadding off, the bottom padding lets the last row scroll clear of the bottom
        // edge while rows still draw into it.
        setPadding(0, 0, 0, dpi(51f))
      }

  init {
    recyclerView.adapter = listAdapter
    recyclerView.addOnChildAttachStateChangeListener(
        object : RecyclerView.OnChildAttachStateChangeListener {
          override fun onChildViewAttachedToWindow(view: View) {
            // A newly attached child may be near the end of the list, or may be the row that a
            // pending focus is waiting for.
            maybeReachEnd()
            if (focusPending) drainPendingFocus()
          }

          override fun onChildViewDetachedFromWindow(view: View) = Unit
        },
    )
    recyclerView.addOnScrollListener(
        object : RecyclerView.OnScrollListener() {
          override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = maybeReachEnd()
        },
    )
    // Layout passes retry too, which covers rebinds that attach no new child.
    recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      if (focusPending) drainPendingFocus()
    }
    addView(recyclerView)
  }

  /**
   * Runs a full measure and layout at the view's current bounds; nothing happens until both sides
   * are non-zero.
   */
  private val measureAndLayout = Runnable {
    if (width <= 0 || height <= 0) return@Runnable
    measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  override fun requestLayout() {
    super.requestLayout()
    // Removing before posting merges many requests made in one frame into a single pass.
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    // Detached before super, so the listener comes off the window's observer while the view is
    // still attached.
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  fun setRows(newRows: List<Row>) {
    // For an identical list there is nothing to diff, and focus state is left untouched.
    if (newRows == rows) return
    // Read before the adapter changes, while the focused view still maps to its old position.
    val focusedId = focusedRowId()
    // An append keeps the old rows as an exact prefix, for example 20 rows becoming 40. Any other
    // change resets lastEndReachedCount, so a list that was replaced or shrank can ask for more
    // again at a size it asked at before.
    val append = newRows.size > rows.size && newRows.subList(0, rows.size) == rows
    if (!append) lastEndReachedCount = -1
    val old = rows.toList()
    // The diff is computed against a snapshot taken before rows is refilled. Move detection is
    // off, so a reordered row is removed and reinserted.
    val diff =
        DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
              override fun getOldListSize() = old.size
              override fun getNewListSize() = newRows.size
              // Rows match on id and kind together, the same pair the stable id key is built from.
              // A row that keeps its id but changes kind becomes a remove plus an insert.
              override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                  old[oldPos].id == newRows[newPos].id && old[oldPos].kind == newRows[newPos].kind
              override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == newRows[newPos]
            },
            false,
        )
    rows.clear()
    rows.addAll(newRows)
    diff.dispatchUpdatesTo(listAdapter)
    // There is nothing to focus, so pending focus is dropped and the index reset.
    if (rows.isEmpty()) {
      lastFocusedIndex = 0
      focusPending = false
      return
    }
    val keepIndex = focusedId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1
    // Example: focus was on row 7 and the new 5-row list lacks its id, so lastFocusedIndex becomes
    // 4.
    lastFocusedIndex = if (keepIndex >= 0) keepIndex else lastFocusedIndex.coerceIn(0, rows.lastIndex)
    // The focused row vanished: focus moves to the row now at its clamped index.
    if (focusedId != null && keepIndex < 0 && !covered) focusPending = true
    // This also drains focus that was pending from earlier calls, not only the focus just set.
    drainPendingFocus()
  }

  fun setCovered(value: Boolean) {
    if (covered == value) return
    // Uncovering does not restore focus by itself.
    covered = value
    if (value) {
      focusPending = false
      pendingTargetId = null
    }
  }

  /** Host-requested initial focus, honoured once; a call while covered is not used up. */
  fun requestPreferredFocus() {
    if (preferredFocusConsumed || covered) return
    // The request counts as used here even if the first drain fails; the listeners keep retrying
    // while focusPending stays set.
    preferredFocusConsumed = true
    focusPending = true
    drainPendingFocus()
  }

  /** Each new non-zero nonce focuses [targetId], falling back to the last focused row. */
  fun setFocusNonce(value: Int, targetId: String?) {
    if (value == 0 || value == lastFocusNonce) return
    lastFocusNonce = value
    // Posted, so rows set later in the same frame are in place when it runs, and covered is
    // checked at that point. The nonce is recorded even when the post is dropped while covered.
    post {
      if (covered) return@post
      pendingTargetId = targetId
      focusPending = true
      drainPendingFocus()
    }
  }

  private fun focusedRowId(): String? {
    val focused = findFocus() ?: return null
    val container = listLayoutManager.findContainingItemView(focused) ?: return null
    // A child that is being removed has position NO_POSITION, and getOrNull turns that into null.
    return rows.getOrNull(recyclerView.getChildAdapterPosition(container))?.id
  }

  private fun drainPendingFocus() {
    // Checked twice: here to skip a needless post, and again inside it, because covering, clearing
    // or an earlier success can come first.
    if (covered || !focusPending || rows.isEmpty()) return
    post {
      if (covered || !focusPending || rows.isEmpty()) return@post
      // Example: pendingTargetId "b" in rows [a, b, c] targets index 1; an unknown id falls back
      // to the clamped lastFocusedIndex.
      val target =
          pendingTargetId?.let { id -> rows.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
              ?: lastFocusedIndex.coerceIn(0, rows.lastIndex)
      val holder = recyclerView.findViewHolderForAdapterPosition(target) as? RowHolder
      if (holder == null || !holder.main.requestFocus()) {
        // Not laid out yet: scroll it in; the attach and layout listeners try again.
        listLayoutManager.scrollToPositionWithOffset(target, 0)
        return@post
      }
      // Only a main cell that accepted focus clears the request.
      focusPending = false
      pendingTargetId = null
    }
  }

  private fun maybeReachEnd() {
    val total = rows.size
    // Each list size asks once: after asking at 30 rows, nothing more fires until the count
    // changes.
    if (total == 0 || total == lastEndReachedCount) return
    val last = listLayoutManager.findLastVisibleItemPosition()
    // With 30 rows and a threshold of 5, the request fires once the last visible position reaches
    // 25.
    if (last == RecyclerView.NO_POSITION || last < total - END_THRESHOLD) return
    lastEndReachedCount = total
    emitEmptyEvent(EVENT_END_REACHED)
  }

  private fun onRowGainedFocus(position: Int) {
    if (position == RecyclerView.NO_POSITION) return
    // Focus entering the list starts a fresh UP-exit cycle.
    if (!listHasFocus) {
      listHasFocus = true
      // A stale UP press from an earlier visit cannot turn a later release into an exit.
      sawUpDown = false
    }
    lastFocusedIndex = position
    // Moving between a row's two cells reports the same index again.
    emitRowEvent(EVENT_ROW_FOCUS, position)
  }

  private fun onRowLostFocus() {
    // Posted because, in a move between cells, the old cell loses focus before the new one gains
    // it; a frame later hasFocus shows where focus ended.
    post { listHasFocus = recyclerView.hasFocus() }
  }

  /** UP on the top row is consumed; its release after a press seen here emits onExitUp. */
  private fun handleUpKey(position: Int, event: KeyEvent): Boolean {
    // Rows below the top return false, so the default UP search moves focus. On the top row, press
    // and release are both consumed, whether or not an exit fires.
    if (position == RecyclerView.NO_POSITION || position > 0) return false
    when (event.action) {
      // Held UP repeats ACTION_DOWN; the flag just stays set, so one exit fires on release.
      KeyEvent.ACTION_DOWN -> sawUpDown = true
      KeyEvent.ACTION_UP ->
          if (sawUpDown) {
            sawUpDown = false
            // A release with no press seen here emits nothing. For example, UP pressed on row 1
            // moves focus to row 0, and its release arrives there.
            emitEmptyEvent(EVENT_EXIT_UP)
          }
    }
    return true
  }

  private fun emitRowEvent(eventName: String, index: Int) {
    // The view must have been created with a ReactContext; otherwise the cast throws.
    val reactContext = context as ReactContext
    // Without a dispatcher for this view's tag, the event is dropped.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    // rows[index] is read when the event is built, so the index must be valid for the current
    // rows.
    dispatcher.dispatchEvent(
        RowEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, rows[index].id, index),
    )
  }

  private fun emitEmptyEvent(eventName: String) {
    val reactContext = context as ReactContext
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(EmptyEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName))
  }

  private class EmptyEvent(surfaceId: Int, viewTag: Int, private val eventName: String) :
      Event<EmptyEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName
    /**
     * Each empty event is delivered as its own event, never merged.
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
     * Only focus events may be merged by the dispatcher, so a quick scroll need not deliver every
     * step; select and action events never merge.
     */
    override fun canCoalesce() = eventName == EVENT_ROW_FOCUS
    override fun getEventData(): WritableMap =
        Arguments.createMap().apply {
          putString("id", rowId)
          putInt("index", index)
        }
  }

  // --- rows ---

  private inner class RowHolder(
      root: View,
      val main: LinearLayout,
      val image: ImageView,
      val title: TextView,
      val subtitle: TextView,
      val tag: TextView,
      val meta: TextView,
      val actionCell: FrameLayout,
      val action: TextView,
  ) : RecyclerView.ViewHolder(root) {
    /**
     * The row last bound, which the painters read; it is null before the first bind, and then
     * painting is skipped.
     */
    var row: Row? = null

    fun applyMainFocus(focused: Boolean) {
      val item = row ?: return
      main.background = roundedFill(if (focused) FOCUS_RING_COLOR else SURFACE_COLOR, 10f)
      title.setTextColor(if (focused) FOCUS_INK_COLOR else if (item.gold) GOLD_COLOR else TEXT_PRIMARY_COLOR)
      subtitle.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
      meta.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
      // Explicit tones keep their colour when focused.
      tag.setTextColor(
          when (item.tagTone) {
            "gold" -> GOLD_COLOR
            "live" -> LIVE_COLOR
            "danger" -> DANGER_COLOR
            else -> if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR
          },
      )
    }

    fun applyActionFocus(focused: Boolean) {
      action.background = roundedFill(if (focused) FOCUS_RING_COLOR else SURFACE_COLOR, 10f)
      action.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
    }
  }

  private inner class RowAdapter : RecyclerView.Adapter<RowHolder>() {
    init {
      // Stable ids let the RecyclerView keep a row's view, and with it focus, across diff updates.
      setHasStableIds(true)
    }

    /**
     * The key is "kind:id", for example "channel:42", matching the id-and-kind test in the setRows
     * diff.
     */
    override fun getItemId(position: Int): Long = rivoStableId(rows[position].run { "$kind:$id" })

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder = createRowHolder()

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
      val item = rows[position]
      holder.row = item
      holder.title.text = item.title
      holder.subtitle.text = item.subtitle.orEmpty()
      holder.subtitle.isVisible = !item.subtitle.isNullOrEmpty()
      holder.meta.text = item.meta.orEmpty()
      holder.meta.isVisible = !item.meta.isNullOrEmpty()
      holder.tag.text = item.tag.orEmpty()
      holder.tag.isVisible = !item.tag.isNullOrEmpty()
      holder.action.text = item.actionLabel.orEmpty()
      holder.actionCell.isVisible = !item.actionLabel.isNullOrEmpty()
      bindImage(holder.image, item)
      // Repaints from the cell's real focus, so a rebound view that still holds focus shows the
      // focused style in the new row's colours.
      holder.applyMainFocus(holder.main.isFocused)
      holder.applyActionFocus(holder.action.isFocused)
    }

    override fun onViewRecycled(holder: RowHolder) {
      // Clears the view's Glide request so a recycled view does not receive the previous row's
      // image.
      Glide.with(holder.image).clear(holder.image)
      super.onViewRecycled(holder)
    }
  }

  private fun bindImage(image: ImageView, item: Row) {
    image.isVisible = item.imageShape != SHAPE_NONE
    if (!image.isVisible) {
      Glide.with(image).clear(image)
      return
    }
    image.background =
        if (item.imageShape == SHAPE_ROUND) GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(SURFACE_RAISED_COLOR) }
        else roundedFill(SURFACE_RAISED_COLOR, 6f)
    // The outline is taken from the background, so it is refreshed after the shape changes;
    // clipToOutline then clips the art to a circle or a rounded square.
    image.invalidateOutline()
    val model = rivoGlideModel(RivoArtPlaceholder.artUrl(item.imageUrl))
    if (model == null) {
      // The old request is cleared first, so a late load for the previous row cannot replace the
      // placeholder.
      Glide.with(image).clear(image)
      RivoArtPlaceholder.show(image)
      return
    }
    // Removes a placeholder left on a recycled view and restores CENTER_CROP, which show had
    // replaced with FIT_XY.
    RivoArtPlaceholder.clear(image, ImageView.ScaleType.CENTER_CROP)
    // Loads at a fixed square size regardless of the view's size; the RESOURCE strategy stores
    // that decoded, resized result on disk.
    Glide.with(image)
        .load(model)
        .override(IMAGE_ART_PX, IMAGE_ART_PX)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .listener(RivoArtPlaceholder.failureListener(image))
        .into(image)
  }

  private fun createRowHolder(): RowHolder {
    val root =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
    val mainFrame =
        FrameLayout(context).apply {
          layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
          // The padded frame leaves space around main, whose background carries the focus colour.
          setPadding(FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX)
        }
    val main =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          // Its height matches the action cell, so both cells line up.
          layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dpi(64f))
          setPadding(dpi(12f), 0, dpi(16f), 0)
          isFocusable = true
          // Not focusable in touch mode, so the cells take focus only from the D-pad.
          isFocusableInTouchMode = false
          tag = TAG_MAIN
        }
    val image =
        ImageView(context).apply {
          layoutParams = LinearLayout.LayoutParams(dpi(44f), dpi(44f)).apply { marginEnd = dpi(12f) }
          scaleType = ImageView.ScaleType.CENTER_CROP
          outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
          clipToOutline = true
        }
    val title = singleLineText(14f).apply { typeface = RivoFonts.body(context, true) }
    val subtitle =
        singleLineText(12f).apply {
          layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dpi(2f) }
        }
    val texts =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
          addView(title)
          addView(subtitle)
        }
    val tag =
        singleLineText(11f).apply {
          typeface = RivoFonts.mono(context, true)
          setPadding(dpi(7f), dpi(2f), dpi(7f), dpi(2f))
          background = roundedFill(WHITE_CHIP_COLOR, 999f)
          layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(8f) }
        }
    val meta =
        singleLineText(12f).apply {
          typeface = RivoFonts.mono(context)
          layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(12f) }
        }
    main.addView(image)
    main.addView(texts)
    main.addView(tag)
    main.addView(meta)
    mainFrame.addView(main)

    val actionCell =
        FrameLayout(context).apply {
          layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(2f) }
          setPadding(FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX, FOCUS_INSET_PX)
          // Hidden until a bind with an action label; while hidden, RIGHT from main holds focus.
          isVisible = false
        }
    val action =
        singleLineText(13f).apply {
          typeface = RivoFonts.body(context, true)
          gravity = Gravity.CENTER
          layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, dpi(64f))
          setPadding(dpi(16f), 0, dpi(16f), 0)
          isFocusable = true
          isFocusableInTouchMode = false
          this.tag = TAG_ACTION
        }
    actionCell.addView(action)
    root.addView(mainFrame)
    root.addView(actionCell)

    val holder = RowHolder(root, main, image, title, subtitle, tag, meta, actionCell, action)
    // Both cells use the same wiring; only the select event name and the painter differ.
    wireCell(holder, main, EVENT_ROW_SELECT) { holder.applyMainFocus(it) }
    wireCell(holder, action, EVENT_ROW_ACTION) { holder.applyActionFocus(it) }
    return holder
  }

  /** Focus reports the row; UP is handled on the top row; centre or enter fires on release. */
  private fun wireCell(holder: RowHolder, cell: View, selectEvent: String, paint: (Boolean) -> Unit) {
    cell.setOnFocusChangeListener { _, gained ->
      paint(gained)
      // bindingAdapterPosition can be NO_POSITION here, and onRowGainedFocus ignores that.
      if (gained) onRowGainedFocus(holder.bindingAdapterPosition) else onRowLostFocus()
    }
    cell.setOnKeyListener { _, keyCode, event ->
      val position = holder.bindingAdapterPosition
      when {
        keyCode == KeyEvent.KEYCODE_DPAD_UP -> handleUpKey(position, event)
        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
            event.action == KeyEvent.ACTION_UP -> {
          // Select fires on release only, so a held key emits one event rather than one per
          // repeat.
          if (position != RecyclerView.NO_POSITION) emitRowEvent(selectEvent, position)
          true
        }
        else -> false
      }
    }
  }

  private fun singleLineText(sizeSp: Float) =
      TextView(context).apply {
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        textSize = sizeSp
        typeface = RivoFonts.body(context)
        setTextColor(TEXT_PRIMARY_COLOR)
      }

  companion object {
    const val EVENT_ROW_FOCUS = "onRowFocus"
    const val EVENT_ROW_SELECT = "onRowSelect"
    const val EVENT_ROW_ACTION = "onRowAction"
    const val EVENT_EXIT_UP = "onExitUp"
    const val EVENT_END_REACHED = "onEndReached"

    private const val TAG_MAIN = "rivoRowMain"
    private const val TAG_ACTION = "rivoRowAction"
    private const val SHAPE_NONE = "none"
    private const val SHAPE_ROUND = "round"
    /** onEndReached fires once the last visible row is this close to the end. */
    private const val END_THRESHOLD = 5
    private const val IMAGE_ART_PX = 132
  }
}
