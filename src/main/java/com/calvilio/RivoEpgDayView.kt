/*
 * Shows one day of programmes as a focusable RecyclerView list, with a column of day labels on its
 * right, and reports D-pad focus, selection and edge exits to React Native as events. The host
 * pushes data through the version gates and then setDaySet / setRowSet, which compare against the
 * current lists and repaint only what changed. Row focus is asynchronous: focusRowAt scrolls and
 * records rowFocusTarget, and drainRowFocus keeps retrying that target on later frames until the
 * row's holder is attached. onLayout places the children itself: the list takes the left part, and
 * the rail is hidden when the list would become too narrow. Key actions fire on release only when
 * their press was seen in the same area, and `covered` cancels any pending focus work.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Native per-day EPG surface: a programme list with a date rail on its right edge.
 */
class RivoEpgDayView(context: Context) : FrameLayout(context) {
    /**
     * offset is matched against selectedOffset to choose the highlighted day and is sent in
     * day-focus events; label is the only text shown.
     */
    data class Day(val offset: Int, val label: String)

    /**
     * id is hashed into the adapter's stable item id and is used to find the remembered row again
     * after updates; flag and reminder choose which glyph the row shows.
     */
    data class Row(
        val id: String,
        val title: String,
        val meta: String?,
        val flag: Boolean,
        val reminder: Boolean,
    )

    /**
     * The watchdog gets this view and a lambda that reads `covered`; it is attached and detached
     * together with the window.
     */
    private val focusWatchdog = RivoFocusWatchdog(this) { covered }
    private val days = mutableListOf<Day>()
    private val rows = mutableListOf<Row>()
    /**
     * Holds a day offset, not an index into days; selectedDateIndex maps it to a row.
     */
    private var selectedOffset = 0
    /**
     * -1 means there is no current row; callers treat any value outside rows as absent and fall
     * back to row 0.
     */
    private var nowIndex = -1
    /**
     * Used only while rows is empty, to choose between the skeleton and the empty label.
     */
    private var pending = false
    /**
     * While true, posted focus nonces, row-focus retries and waiting date focus are all dropped.
     */
    private var covered = false
    /**
     * 0 means there is no cap; otherwise onLayout limits the content height to this many dp.
     */
    private var bandHeightDp = 0
    /**
     * Height in px from the last onLayout; it stays 0 until the first real layout, which keeps the
     * focus clamp and the hairline off.
     */
    private var laidOutBand = 0
    private var railVisible = false
    /**
     * These are set true on the first focus gain into an area, which resets that area's key flags;
     * a posted check clears them after focus leaves, so moving between rows of the same area keeps
     * them set.
     */
    private var datesHaveFocus = false
    private var rowsHaveFocus = false
    /**
     * Down/up pairing: an action fires on ACTION_UP only after this area saw the matching
     * ACTION_DOWN, so a press that began elsewhere and moved focus here does not fire on release.
     */
    private var sawRowSelectDown = false
    private var sawRowLeftDown = false
    private var sawRowUpDown = false
    private var sawRowDownDown = false
    private var sawDateSelectDown = false
    private var sawDateRightDown = false
    /**
     * Set when the selected date row could not take focus; setDaySet or onLayout retries once rows
     * exist or the rail is laid out, and setCovered(true) clears it.
     */
    private var pendingDateFocus = false

    /**
     * Lets TARGET_REMEMBERED choose between the date rail and the list.
     */
    private var lastFocusArea = AREA_NONE
    /**
     * The id is tried first; the index is the fallback when that id is no longer in rows.
     */
    private var lastRowFocusId: String? = null
    private var lastRowFocusIndex = -1
    /**
     * -1 means no row focus is pending. It is cleared on success, when covered, or after
     * MAX_FOCUS_ATTEMPTS failed retries.
     */
    private var rowFocusTarget = -1
    private var rowFocusAttempts = 0
    /**
     * Starts at 0, and a nonce of 0 is ignored, so the first non-zero nonce always applies.
     */
    private var lastFocusNonce = 0

    /**
     * Starts at Int.MIN_VALUE so that the first version the host sends is accepted.
     */
    private var daysVersion = Int.MIN_VALUE
    private var rowsVersion = Int.MIN_VALUE

    private var noProgrammeLabel = ""
    /**
     * Last pane-containment state that was sent; a pane event fires only when this flips.
     */
    private var paneContained = false

    /**
     * The column itself never takes focus; its TextView children from createDateRow do, subject to
     * applyDateRowFocusClamp.
     */
    private val dateColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isFocusable = false
    }

    /**
     * Focus search from a row: LEFT always stays on the row, so the row key listener can emit an
     * exit. UP on row 0 and DOWN on the last row also stay put. RIGHT jumps to the selected date
     * row when it is focusable. Returning null lets the default search move between rows. Example:
     * with 5 rows and focus on index 4, DOWN returns the focused view.
     */
    private val layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
        override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
            // When the focused view is not inside an item, returning null leaves the search to the
            // framework.
            val item = findContainingItemView(focused) ?: return null
            val lp = item.layoutParams as? RecyclerView.LayoutParams ?: return focused
            val position = lp.viewAdapterPosition
            // A stale or removed position keeps focus where it is rather than guessing a
            // neighbour.
            if (position == RecyclerView.NO_POSITION || position >= rows.size) return focused
            return when (direction) {
                View.FOCUS_LEFT -> focused
                View.FOCUS_UP -> {
                    if (position == 0) focused else null
                }
                View.FOCUS_DOWN -> {
                    if (position >= rows.size - 1) focused else null
                }
                View.FOCUS_RIGHT -> {
                    val date = selectedDateRow()
                    if (date?.isFocusable == true) date else focused
                }
                else -> null
            }
        }
    }

    private val adapter = ProgrammeAdapter()

    /**
     * The RecyclerView itself is not focusable, so focus always lands on the row roots. Both
     * listeners call drainRowFocus, so a pending target resolves as soon as its holder attaches or
     * the list is laid out again.
     */
    private val recyclerView = RecyclerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutManager = this@RivoEpgDayView.layoutManager
        adapter = this@RivoEpgDayView.adapter
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        setPreserveFocusAfterLayout(true)
        // Disable item animations for robust, synchronous layout
        itemAnimator = null
        // Adapter changes do not resize the list; its size comes only from onLayout.
        setHasFixedSize(true)
        setItemViewCacheSize(16)
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                drainRowFocus()
            }
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            drainRowFocus()
        }
    }

    /**
     * Shown only while rows is empty and pending is true; see updateEmptyState.
     */
    private val skeletonView = SkeletonView(context).apply {
        visibility = GONE
    }

    private val emptyLabelView = TextView(context).apply {
        includeFontPadding = false
        textSize = 13f
        typeface = RivoFonts.body(context)
        setTextColor(SECONDARY)
        gravity = Gravity.TOP or Gravity.START
        setPadding(dp(8), dp(10), dp(8), 0)
        visibility = GONE
    }

    /**
     * Add order is drawing order: the skeleton and the empty label draw over the list, and
     * onLayout gives all three the same bounds.
     */
    init {
        addView(dateColumn)
        addView(recyclerView)
        addView(skeletonView)
        addView(emptyLabelView)
    }

    /**
     * Returns false only when version repeats the last recorded value; any other value, higher or
     * lower, is recorded and returns true. Example: 3 then 3 gives true then false, and 2 after
     * that gives true.
     */
    fun acceptDaysVersion(version: Int): Boolean {
        if (version == daysVersion) return false
        daysVersion = version
        return true
    }

    fun acceptRowsVersion(version: Int): Boolean {
        if (version == rowsVersion) return false
        rowsVersion = version
        return true
    }

    /**
     * The selection is stored before the comparison so that repaints see it. List equality uses
     * data-class equals, so an identical list only repaints, and only when the selection changed.
     */
    fun setDaySet(nextDays: List<Day>, nextSelected: Int) {
        val selectionChanged = nextSelected != selectedOffset
        selectedOffset = nextSelected
        if (nextDays == days) {
            if (selectionChanged) repaintDateRows()
            return
        }

        // Captured before the list changes, while child indices still match the old days.
        val previousFocusIndex = focusedDateIndex()
        days.clear()
        days.addAll(nextDays)

        // If focus is on a date row that is about to be removed, it moves to the new last row
        // first. Example: focus on index 6 and 5 new days means child 4 takes focus, then children
        // 5 and 6 are removed.
        if (previousFocusIndex >= 0 && previousFocusIndex >= days.size && days.isNotEmpty()) {
            dateColumn.getChildAt(days.size - 1)?.requestFocus()
        }

        // Existing date views are reused and relabelled; only the child count is adjusted, at the
        // end.
        while (dateColumn.childCount > days.size) {
            dateColumn.removeViewAt(dateColumn.childCount - 1)
        }
        while (dateColumn.childCount < days.size) {
            dateColumn.addView(createDateRow())
        }

        // Newly created rows start focusable, so the clamp must run again after they are added.
        repaintDateRows()
        applyDateRowFocusClamp()
        forceRelayout()

        // A date focus request that failed earlier, when the rows did not exist, is retried now.
        if (pendingDateFocus) {
            pendingDateFocus = false
            focusSelectedDate()
        }
    }

    /**
     * Three paths: an identical list only updates the now row and the empty state; a changed id
     * sequence resets the adapter and restores focus; the same ids in the same order patch only
     * the items that changed.
     */
    fun setRowSet(next: List<Row>, nextNow: Int, nextPending: Boolean) {
        val wasPending = pending
        pending = nextPending

        if (next == rows) {
            if (nextNow != nowIndex) applyNowIndex(nextNow)
            if (nextPending != wasPending) updateEmptyState()
            return
        }

        // A structural change is a different size, or any position whose id differs.
        if (next.size != rows.size || !next.indices.all { next[it].id == rows[it].id }) {
            // Focus state is read before notifyDataSetChanged, which can detach the focused
            // holder.
            val focusWasInList = recyclerView.hasFocus()
            val savedId = if (focusWasInList) lastRowFocusId else null
            val savedIndex = if (focusWasInList) lastRowFocusIndex else -1

            rows.clear()
            rows.addAll(next)
            nowIndex = nextNow
            adapter.notifyDataSetChanged()
            forceRelayout()
            updateEmptyState()

            // Restore order: the saved id, then the saved index if it is in range, then nowIndex,
            // and coerceIn maps -1 to 0. Example: the id is gone, the saved index is 7 and there
            // are 5 rows, so nowIndex 2 is used and row 2 gets focus.
            if (focusWasInList) {
                if (rows.isEmpty()) {
                    focusSelectedDate()
                } else {
                    var i = -1
                    if (savedId != null) {
                        for (idx in rows.indices) {
                            if (rows[idx].id == savedId) { i = idx; break }
                        }
                    }
                    if (i < 0) i = if (savedIndex >= 0 && savedIndex < rows.size) savedIndex else nowIndex
                    focusRowAt(i.coerceIn(0, rows.size - 1))
                }
            } else if (rows.isNotEmpty()) {
                val i = if (nowIndex >= 0 && nowIndex < rows.size) nowIndex else 0
                layoutManager.scrollToPositionWithOffset(i, centerOffset())
            }
            return
        }

        // Positions whose Row differs by equals; only these get a PAYLOAD_BASE rebind, which keeps
        // each holder's listeners and focus.
        val changed = mutableListOf<Int>()
        for (idx in next.indices) {
            if (next[idx] != rows[idx]) changed.add(idx)
        }
        rows.clear()
        rows.addAll(next)

        for (idx in changed) adapter.notifyItemChanged(idx, PAYLOAD_BASE)

        // applyNowIndex already patches both rows and posts a relayout; otherwise a relayout is
        // posted only when something changed.
        if (nextNow != nowIndex) applyNowIndex(nextNow)
        else if (changed.isNotEmpty()) forceRelayout()
        updateEmptyState()
    }

    /**
     * Rebinds the old and the new position so the gold now-styling moves; patchRow ignores -1 and
     * out-of-range positions.
     */
    private fun applyNowIndex(next: Int) {
        val previous = nowIndex
        nowIndex = next
        patchRow(previous)
        patchRow(nowIndex)
        forceRelayout()
    }

    fun setNoProgrammeLabel(value: String) {
        if (value == noProgrammeLabel) return
        noProgrammeLabel = value
        emptyLabelView.text = value
    }

    /**
     * Covering cancels pending row and date focus; uncovering does not bring them back.
     */
    fun setCovered(value: Boolean) {
        if (covered == value) return
        covered = value
        if (value) {
            rowFocusTarget = -1
            pendingDateFocus = false
        }
    }

    /**
     * The requestLayout override posts its own pass only when the size differs from the last pass.
     */
    fun setBandHeight(value: Int) {
        if (value == bandHeightDp) return
        bandHeightDp = value
        requestLayout()
    }

    /**
     * Imperative focus control. A value of 0 or a value equal to the last
     * applied one is ignored.
     */
    fun setFocusNonce(value: Int, target: String?) {
        // A repeated nonce is dropped before posting; the posted block checks covered again,
        // because it may change before the block runs.
        if (value == 0 || value == lastFocusNonce) return
        lastFocusNonce = value
        post {
            if (covered) return@post
            when (target) {
                TARGET_DATES -> focusSelectedDate()
                TARGET_REMEMBERED -> {
                    // REMEMBERED returns to the dates only when a date row was the last area to
                    // gain focus.
                    if (lastFocusArea == AREA_DATES) focusSelectedDate()
                    else focusRememberedRow()
                }
                // Default / TARGET_NOW — also covers any unrecognized value.
                else -> focusNowRow()
            }
        }
    }

    /**
     * Fails when there are no days, when the selected row is unfocusable (rail hidden or row
     * clamped), or when requestFocus is refused; the flag then asks setDaySet or onLayout to
     * retry.
     */
    private fun focusSelectedDate() {
        val row = selectedDateRow()
        if (row?.isFocusable == true && row.requestFocus()) return
        pendingDateFocus = true
    }

    /**
     * An offset missing from a non-empty list falls back to row 0; only an empty list gives -1.
     * Example: offsets [0,1,2] with selectedOffset 5 gives 0.
     */
    private fun selectedDateIndex(): Int {
        val i = days.indexOfFirst { it.offset == selectedOffset }
        return if (i >= 0 || days.isEmpty()) i else 0
    }

    private fun selectedDateRow(): View? {
        val i = selectedDateIndex()
        return if (i >= 0) dateColumn.getChildAt(i) else null
    }

    /**
     * Returns -1 when no date row holds focus.
     */
    private fun focusedDateIndex(): Int {
        for (i in 0 until dateColumn.childCount) {
            if (dateColumn.getChildAt(i).isFocused) return i
        }
        return -1
    }

    /**
     * With no rows, focus goes to the date rail instead; an out-of-range nowIndex falls back to
     * row 0.
     */
    private fun focusNowRow() {
        if (rows.isEmpty()) { focusSelectedDate(); return }
        val i = if (nowIndex >= 0 && nowIndex < rows.size) nowIndex else 0
        focusRowAt(i)
    }

    /**
     * Fallback order: the remembered id, then the remembered index if it is in range, then the now
     * row, then row 0.
     */
    private fun focusRememberedRow() {
        if (rows.isEmpty()) { focusSelectedDate(); return }
        var i = -1
        val savedId = lastRowFocusId
        if (savedId != null) {
            for (idx in rows.indices) {
                if (rows[idx].id == savedId) { i = idx; break }
            }
        }
        if (i < 0) i = if (lastRowFocusIndex >= 0 && lastRowFocusIndex < rows.size) lastRowFocusIndex else -1
        if (i < 0) i = if (nowIndex >= 0 && nowIndex < rows.size) nowIndex else 0
        focusRowAt(i)
    }

    /**
     * Unlike focusRememberedRow, this does nothing with empty rows, so focus stays on the date
     * row.
     */
    private fun enterRows() {
        if (rows.isEmpty()) return
        focusRememberedRow()
    }

    /** Scroll a row to screen-centre and queue a focus retry until attachment. */
    private fun focusRowAt(index: Int) {
        // With no rows, no target is recorded, so nothing retries.
        if (rows.isEmpty()) return
        val safeIndex = index.coerceIn(0, rows.size - 1)
        rowFocusTarget = safeIndex
        // Each new target gets a fresh retry budget and replaces any earlier target.
        rowFocusAttempts = 0
        layoutManager.scrollToPositionWithOffset(safeIndex, centerOffset())
        // The scroll is laid out by the forced pass, so the row's holder can be found.
        forceRelayout()
        drainRowFocus()
    }

    /**
     * Resolve any pending row focus. Called on child attach, on list layout
     * changes and after posted relayouts; retries on later frames.
     */
    private fun drainRowFocus() {
        // Posting lets the holder lookup run after the current layout. A failed attempt reposts on
        // the next animation frame. Once a later attempt succeeds, rowFocusTarget is -1, so any
        // other queued runs return at once.
        if (rowFocusTarget < 0) return
        if (covered) { rowFocusTarget = -1; return }
        recyclerView.post {
            if (covered || rowFocusTarget < 0) return@post
            val holder = recyclerView.findViewHolderForAdapterPosition(rowFocusTarget)
            val row = holder?.itemView
            if (row != null && row.requestFocus()) {
                rowFocusTarget = -1
                rowFocusAttempts = 0
            } else {
                rowFocusAttempts += 1
                if (rowFocusAttempts <= MAX_FOCUS_ATTEMPTS) {
                    // Row not attached or not focusable yet: retry on the next frame.
                    recyclerView.postOnAnimation { drainRowFocus() }
                } else {
                    rowFocusTarget = -1
                }
            }
        }
    }

    /** Scroll target offset to centre the focused 38 dp row in the recycler viewport. */
    private fun centerOffset(): Int {
        // Uses the list's height, or this view's height before the list is measured. Example: a
        // 600 px list at density 2 gives 300 - 76 = 224; the result never goes below 0.
        val h = if (recyclerView.height > 0) recyclerView.height else height
        return max(0, (h / 2) - dp(ROW_H_DP))
    }

    /**
     * At most one of the two views is visible, and neither is visible while rows exist.
     */
    private fun updateEmptyState() {
        val empty = rows.isEmpty()
        skeletonView.visibility = if (empty && pending) VISIBLE else GONE
        emptyLabelView.visibility = if (empty && !pending) VISIBLE else GONE
    }

    /**
     * Each row's height plus its bottom margin is the footprint that applyDateRowFocusClamp
     * divides by.
     */
    private fun createDateRow(): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(DAY_ROW_H_DP),
            ).apply {
                bottomMargin = dp(DAY_ROW_GAP_DP)
            }
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            textSize = 12f
            typeface = RivoFonts.bodyWeight(context, 700)
            isFocusable = true
            isFocusableInTouchMode = false

            // On gain, the first entry into the rail resets its key flags, then this records the
            // area and emits the day's offset. On loss, a posted check clears datesHaveFocus only
            // if focus left the whole column. Either way the row is repainted, so its focus
            // styling follows.
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    if (!datesHaveFocus) {
                        datesHaveFocus = true
                        sawDateSelectDown = false
                        sawDateRightDown = false
                    }
                    lastFocusArea = AREA_DATES
                    val idx = dateColumn.indexOfChild(view)
                    if (idx in days.indices) {
                        emitDayFocus(days[idx].offset)
                    }
                } else {
                    // The check is posted so that a move to another date row has finished and
                    // dateColumn.hasFocus() is true again.
                    post {
                        val now = dateColumn.hasFocus()
                        if (now != datesHaveFocus) datesHaveFocus = now
                    }
                }
                paintDateRow(view as TextView, dateColumn.indexOfChild(view))
            }

            // Every D-pad and select key is consumed, so the framework's own focus search never
            // runs from a date row; UP and DOWN move focus by hand.
            setOnKeyListener { view, keyCode, event ->
                val idx = dateColumn.indexOfChild(view)
                val down = event.action == KeyEvent.ACTION_DOWN
                val up = event.action == KeyEvent.ACTION_UP
                when (keyCode) {
                    // Select enters the list on release, and only if the press started on a date
                    // row.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        if (down) sawDateSelectDown = true
                        if (up && sawDateSelectDown) { sawDateSelectDown = false; enterRows() }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (down) sawDateRightDown = true
                        if (up && sawDateRightDown) {
                            sawDateRightDown = false
                            emitPlain(EVENT_EXIT_RIGHT)
                        }
                        true
                    }
                    // LEFT acts on the press itself, without pairing: with no rows it exits left,
                    // otherwise it enters the list.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (down) {
                            if (rows.isEmpty()) emitPlain(EVENT_EXIT_LEFT)
                            else enterRows()
                        }
                        true
                    }
                    // On the top date, UP exits only when the list is empty; with rows present it
                    // does nothing.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (down) {
                            if (idx > 0) { dateColumn.getChildAt(idx - 1)?.requestFocus() }
                            else if (idx == 0 && rows.isEmpty()) emitPlain(EVENT_EXIT_UP)
                        }
                        true
                    }
                    // DOWN stops at the last child or at the first unfocusable one, so clamped
                    // rows are never reached.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (down && idx >= 0 && idx < dateColumn.childCount - 1) {
                            val next = dateColumn.getChildAt(idx + 1)
                            if (next?.isFocusable == true) next.requestFocus()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun repaintDateRows() {
        for (i in 0 until dateColumn.childCount) {
            paintDateRow(dateColumn.getChildAt(i) as TextView, i)
        }
    }

    /**
     * Focus outranks selection: a row that is both focused and selected gets the FOCUS background
     * and INK text. An index outside days is skipped.
     */
    private fun paintDateRow(view: TextView, index: Int) {
        if (index !in days.indices) return
        val day = days[index]
        view.text = day.label
        val focused = view.isFocused
        val selected = day.offset == selectedOffset
        view.background = when {
            focused -> rounded(FOCUS, DAY_ROW_RADIUS_DP)
            selected -> rounded(ACCENT_SOFT, DAY_ROW_RADIUS_DP)
            else -> null
        }
        view.setTextColor(
            if (focused) INK
            else if (selected) GOLD
            else SECONDARY,
        )
    }

    /** Rebind everything — the payload="base" repaint. Does NOT touch the listeners. */
    private fun bindBase(holder: Holder, position: Int) {
        // Styling follows the root's current focus, which is why the focus listener calls this
        // again on each gain and loss.
        val row = rows[position]
        val focused = holder.root.isFocused
        val isNow = position == nowIndex

        holder.root.background = if (focused) rounded(FOCUS, ROW_RADIUS_DP) else null

        // A null meta shows as empty text.
        holder.timeView.text = row.meta ?: ""
        holder.timeView.setTextColor(if (focused) INK_DIM else if (isNow) GOLD else SECONDARY)

        // flag outranks reminder: both set shows the dashed ring; reminder alone shows the bell.
        val showGlyph = row.flag || row.reminder
        holder.glyph.visibility = if (showGlyph) VISIBLE else GONE
        holder.glyph.bell = row.reminder && !row.flag
        holder.glyph.color = if (focused) INK else GOLD

        holder.title.text = row.title
        holder.title.setTextColor(if (focused) INK else if (isNow) GOLD else PRIMARY)

        holder.goldDot.visibility = if (isNow) VISIBLE else GONE
    }

    /**
     * Installs the row's focus and key listeners; they read the holder's
     * binding position when they fire.
     */
    private fun bindListeners(holder: Holder) {
        // Holders are recycled, so the position is read when the event fires, not when the
        // listener is installed; a full bind installs fresh listeners each time.
        holder.root.setOnFocusChangeListener { _, hasFocus ->
            val adapterPosition = holder.bindingAdapterPosition
            if (hasFocus) {
                if (!rowsHaveFocus) {
                    rowsHaveFocus = true
                    sawRowSelectDown = false
                    sawRowLeftDown = false
                    sawRowUpDown = false
                    sawRowDownDown = false
                }
                lastFocusArea = AREA_ROWS
                // Focus can arrive on a holder whose position is gone; then nothing is remembered
                // or emitted.
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < rows.size) {
                    lastRowFocusId = rows[adapterPosition].id
                    lastRowFocusIndex = adapterPosition
                    emitProgramme(EVENT_PROGRAMME_FOCUS, rows[adapterPosition].id, adapterPosition)
                }
            } else {
                // Posted so that a move to another row leaves recyclerView.hasFocus() true and
                // keeps the flag set.
                post {
                    val now = recyclerView.hasFocus()
                    if (now != rowsHaveFocus) rowsHaveFocus = now
                }
            }
            // An unbound holder cannot read its Row, so only the focus background is toggled.
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < rows.size) {
                bindBase(holder, adapterPosition)
            } else {
                holder.root.background = if (hasFocus) rounded(FOCUS, ROW_RADIUS_DP) else null
            }
        }

        // UP and DOWN return false except on the edge rows, so normal row-to-row moves go through
        // focus search; on an edge row a paired press emits the exit.
        holder.root.setOnKeyListener { _, keyCode, event ->
            val adapterPosition = holder.bindingAdapterPosition
            val down = event.action == KeyEvent.ACTION_DOWN
            val up = event.action == KeyEvent.ACTION_UP
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (down) sawRowSelectDown = true
                    if (up && sawRowSelectDown) {
                        sawRowSelectDown = false
                        if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < rows.size) {
                            emitProgramme(EVENT_PROGRAMME_SELECT, rows[adapterPosition].id, adapterPosition)
                        }
                    }
                    true
                }
                // onInterceptFocusSearch keeps focus on the row for LEFT, so this exit event is
                // the only effect of LEFT.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (down) sawRowLeftDown = true
                    if (up && sawRowLeftDown) {
                        sawRowLeftDown = false
                        emitPlain(EVENT_EXIT_LEFT)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (adapterPosition != 0) return@setOnKeyListener false
                    if (down) sawRowUpDown = true
                    if (up && sawRowUpDown) {
                        sawRowUpDown = false
                        emitPlain(EVENT_EXIT_UP)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Not the last row, so the key is left to focus search.
                    if (adapterPosition < rows.size - 1) return@setOnKeyListener false
                    if (down) sawRowDownDown = true
                    if (up && sawRowDownDown) {
                        sawRowDownDown = false
                        emitPlain(EVENT_EXIT_DOWN)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Out-of-range positions, including -1, are ignored.
     */
    private fun patchRow(position: Int) {
        if (position in rows.indices) {
            adapter.notifyItemChanged(position, PAYLOAD_BASE)
        }
    }

    /**
     * The dispatcher is looked up by this view's id; when none is found, the event is dropped.
     */
    private fun emitDayFocus(offset: Int) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            DayFocusEvent(UIManagerHelper.getSurfaceId(reactContext), id, offset),
        )
    }

    private fun emitProgramme(eventName: String, rowId: String, index: Int) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            ProgrammeEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, rowId, index),
        )
    }

    private fun emitPlain(eventName: String) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            PlainEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName),
        )
    }

    /**
     * Global focus changes drive pane events; the initial state is sent only when it differs from
     * the stored one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusWatchdog.attach()
        viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
        // Sync initial pane state.
        val contains = hasFocus()
        if (contains != paneContained) {
            paneContained = contains
            emitPaneFocus(contains)
        }
    }

    override fun onDetachedFromWindow() {
        focusWatchdog.detach()
        viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
        super.onDetachedFromWindow()
    }

    /**
     * Fires for every focus change in the window; an event goes out only when containment flips.
     */
    private val globalFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        val contains = containsDescendant(newFocus)
        if (contains != paneContained) {
            paneContained = contains
            emitPaneFocus(contains)
        }
    }

    /**
     * Walks up the parents; a null view, or reaching a non-View parent such as the view root,
     * means the view is outside this pane.
     */
    private fun containsDescendant(view: View?): Boolean {
        var current = view
        while (current != null) {
            if (current === this) return true
            val parent = current.parent
            if (parent !is View) return false
            current = parent
        }
        return false
    }

    private fun emitPaneFocus(focused: Boolean) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            PaneFocusEvent(UIManagerHelper.getSurfaceId(reactContext), id, focused),
        )
    }

    // Only date rows that fit inside the laid-out band stay focusable.
    private fun applyDateRowFocusClamp() {
        // Nothing changes before the first layout. One gap is added because the last row needs
        // none below it. Example at density 1: footprint 34, band 200, (200+2)/34 = 5, so rows 0–4
        // stay focusable. A hidden rail makes every row unfocusable.
        if (laidOutBand <= 0) return
        val rowFootprint = dp(DAY_ROW_H_DP) + dp(DAY_ROW_GAP_DP)
        val maxVisible = max(1, (laidOutBand + dp(DAY_ROW_GAP_DP)) / rowFootprint)
        for (i in 0 until dateColumn.childCount) {
            dateColumn.getChildAt(i).isFocusable = railVisible && i < maxVisible
        }
    }

    // Custom layout pass: the list fills the left side and the date rail sits on the
    // right; when the list would get too narrow the rail is hidden and the list takes
    // the full width.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // At zero size the layout is skipped, and the previous rail and focus state stay as they
        // were.
        val w = r - l
        var h = b - t
        if (w <= 0 || h <= 0) return

        if (bandHeightDp > 0) h = min(dp(bandHeightDp), h)
        laidOutBand = h

        // Example at density 1: a width of 300 leaves 198 < 240, so the rail hides and the list
        // takes all 300; a width of 400 leaves 298, so the list gets 298 and the rail the rest.
        val available = w - (dp(DAY_RAIL_W_DP) + dp(DAY_RAIL_GAP_DP))
        val railFits = available >= dp(RAIL_MIN_LIST_W_DP)
        // Moves focus off the rail before it goes GONE; if the target holder is not attached, the
        // first attached child is tried.
        if (railVisible && !railFits && dateColumn.hasFocus()) {
            // Date rail is about to vanish under focus — move focus to the last
            // focused row, else the now row, else the first row.
            var i = -1
            if (lastRowFocusIndex >= 0 && lastRowFocusIndex < rows.size) i = lastRowFocusIndex
            if (i < 0) {
                i = if (nowIndex >= 0 && nowIndex < rows.size) nowIndex else 0
            }
            val holder = recyclerView.findViewHolderForAdapterPosition(i)
            holder?.itemView?.requestFocus() ?: recyclerView.getChildAt(0)?.requestFocus()
        }
        railVisible = railFits
        val newVis = if (railFits) VISIBLE else GONE
        if (dateColumn.visibility != newVis) dateColumn.visibility = newVis

        // Runs after railVisible is updated, so a hidden rail makes all date rows unfocusable.
        applyDateRowFocusClamp()

        val listW = if (railVisible) max(0, available) else w

        // Measure children directly and place them with layout().
        for (child in arrayOf<View>(recyclerView, skeletonView, emptyLabelView)) {
            child.measure(
                MeasureSpec.makeMeasureSpec(listW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
            child.layout(0, 0, listW, h)
        }
        if (railVisible) {
            // The column is narrower than the rail by the pad and sits flush right, so the pad
            // falls between the hairline and the date rows.
            val dateW = dp(DAY_RAIL_W_DP) - dp(DAY_RAIL_PAD_DP)
            dateColumn.measure(
                MeasureSpec.makeMeasureSpec(dateW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
            dateColumn.layout(w - dateW, 0, w, h)
            // A date focus request was waiting for the rail to be laid out.
            if (pendingDateFocus && !covered) {
                pendingDateFocus = false
                post { if (!covered && railVisible) focusSelectedDate() }
            }
        }
    }

    // dispatchDraw paints the hairline over child RecyclerView.

    private val hairlinePaint = Paint()

    /**
     * Size of the last posted pass; requestLayout compares against it. -1 forces the first pass.
     */
    private var lastLaidOutWidth = -1
    private var lastLaidOutHeight = -1

    /**
     * Drawn after the children so it sits on top of them: a 1 px line at the rail's left edge,
     * band-high, and only while the rail shows.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (laidOutBand > 0 && railVisible) {
            val x = (width - dp(DAY_RAIL_W_DP)).toFloat()
            hairlinePaint.color = OUTLINE
            canvas.drawRect(x, 0f, x + 1f, laidOutBand.toFloat(), hairlinePaint)
        }
    }

    // Posted measure + layout pass at the current size.
    private val measureAndLayout = Runnable {
        // Measures and lays out this view at its current bounds, without waiting for the parent,
        // then records the size and retries any pending row focus.
        if (width > 0 && height > 0) {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            layout(left, top, right, bottom)
            lastLaidOutWidth = width
            lastLaidOutHeight = height
            drainRowFocus()
        }
    }

    /**
     * super always runs; a posted pass is added only when the size differs from the last posted
     * pass. Example: after a pass at 800×400, further requests at 800×400 post nothing.
     */
    override fun requestLayout() {
        super.requestLayout()
        if (width == lastLaidOutWidth && height == lastLaidOutHeight) return
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    /**
     * Posts unconditionally; removing the queued callback first keeps only one pass queued.
     */
    private fun forceRelayout() {
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    /**
     * Each call returns a new drawable.
     */
    private fun rounded(color: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radius).toFloat()
            setColor(color)
        }
    }

    /**
     * Rounds to the nearest px: 38 dp at density 1.5 gives 57.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /** Holder for the five child views of a programme row. */
    private class Holder(
        val root: LinearLayout,
        val timeView: TextView,
        val glyph: CatchupGlyphView,
        val title: TextView,
        val goldDot: View,
    ) : RecyclerView.ViewHolder(root)

    private inner class ProgrammeAdapter : RecyclerView.Adapter<Holder>() {

        init {
            // Set in init, before the adapter is handed to recyclerView; RecyclerView does not
            // allow this setting to change once the adapter has observers.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = rows.size

        // The same id always hashes to the same Long, so a row keeps its item id when its position
        // moves.
        override fun getItemId(position: Int): Long = stableId(rows[position].id)

        // The root is the focusable item with a fixed row height; its children in order are time,
        // glyph, title and dot, with the title's weight filling the width between them.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dp(ROW_H_DP),
                )
                setPadding(dp(8), 0, dp(8), 0)
                isFocusable = true
                isFocusableInTouchMode = false
            }

            val timeView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(46), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(8)
                }
                includeFontPadding = false
                textSize = 12f
                typeface = RivoFonts.mono(context)
                setTextColor(SECONDARY)
            }

            val glyph = CatchupGlyphView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(13), dp(13)).apply {
                    marginEnd = dp(6)
                }
                visibility = GONE
            }

            val title = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                textSize = 13f
                typeface = RivoFonts.bodyWeight(context, 600)
                setTextColor(PRIMARY)
            }

            val goldDot = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                    marginStart = dp(6)
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(GOLD)
                }
                visibility = GONE
            }

            root.addView(timeView)
            root.addView(glyph)
            root.addView(title)
            root.addView(goldDot)

            return Holder(root, timeView, glyph, title, goldDot)
        }

        // A full bind repaints the row and installs its listeners.
        override fun onBindViewHolder(holder: Holder, position: Int) {
            bindBase(holder, position)
            bindListeners(holder)
        }

        // An empty payload list means a full bind; PAYLOAD_BASE only repaints and keeps the
        // listeners; any other payload does nothing.
        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
                return
            }
            if (payloads.contains(PAYLOAD_BASE)) {
                bindBase(holder, position)
            }
        }
    }

    /** Skeleton loading view — three stacked placeholder bars. */
    private class SkeletonView(context: Context) : View(context) {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SKELETON
        }

        private val density = resources.displayMetrics.density

        private fun px(value: Float): Float = value * density

        /**
         * Bars start 8 dp in, and each one is a fraction of (width − 16 dp) wide. Example at
         * density 1 with width 300: barWidth 284, and the first bar spans x 8–201.12 and y 10–23;
         * the next starts 6 dp lower.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val barWidth = width - px(16f)
            if (barWidth <= 0) return
            val barRadius = px(4f)
            var y = px(10f)
            for ((widthFrac, heightDp) in BARS) {
                canvas.drawRoundRect(
                    px(8f), y, px(8f) + barWidth * widthFrac, y + px(heightDp),
                    barRadius, barRadius, paint,
                )
                y += px(heightDp) + px(6f)
            }
        }

        companion object {
            private val BARS: List<Pair<Float, Float>> = listOf(
                0.68f to 13f,
                0.42f to 10f,
                0.55f to 13f,
            )
        }
    }

    private class DayFocusEvent(
        surfaceId: Int,
        viewTag: Int,
        private val offset: Int,
    ) : Event<DayFocusEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = EVENT_DAY_FOCUS
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putInt("offset", offset)
        }
        /**
         * Coalescing lets the dispatcher replace a queued day-focus event for this view with a
         * newer one.
         */
        override fun canCoalesce(): Boolean = true
    }

    private class ProgrammeEvent(
        surfaceId: Int,
        viewTag: Int,
        private val eventName: String,
        private val rowId: String,
        private val index: Int,
    ) : Event<ProgrammeEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = eventName
        /**
         * One class carries both focus and select; only focus events coalesce, so no selection is
         * replaced.
         */
        override fun canCoalesce(): Boolean = eventName == EVENT_PROGRAMME_FOCUS
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putString("id", rowId)
            putInt("index", index)
        }
    }

    private class PaneFocusEvent(
        surfaceId: Int,
        viewTag: Int,
        private val focused: Boolean,
    ) : Event<PaneFocusEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = EVENT_PANE_FOCUS
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putBoolean("focused", focused)
        }
        override fun canCoalesce(): Boolean = true
    }

    private class PlainEvent(
        surfaceId: Int,
        viewTag: Int,
        private val eventName: String,
    ) : Event<PlainEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = eventName
        /**
         * Exit events never coalesce, so each key release is delivered.
         */
        override fun canCoalesce(): Boolean = false
        override fun getEventData(): WritableMap = Arguments.createMap()
    }

    /**
     * The setters invalidate only on a real change; the Paints and Paths are reused across draws.
     */
    private class CatchupGlyphView(context: Context) : View(context) {
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val tri: Path = Path()
        private val bellP: Path = Path()

        var color: Int = GOLD
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }

        var bell: Boolean = false
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }

        /**
         * Bell mode returns early. Stroke width and dash lengths scale with the view width, and
         * the circle's radius is reduced by the stroke width to keep it inside the view.
         */
        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            if (bell) {
                drawBell(canvas, w, h)
                return
            }
            // dashed ring + play triangle
            stroke.style = Paint.Style.STROKE
            stroke.strokeWidth = w * 0.1f
            stroke.pathEffect = DashPathEffect(floatArrayOf(w * 0.24f, w * 0.16f), 0f)
            stroke.color = color
            canvas.drawCircle(w / 2f, h / 2f, w / 2f - stroke.strokeWidth, stroke)
            fill.style = Paint.Style.FILL
            fill.color = color
            tri.reset()
            tri.moveTo(w * 0.40f, h * 0.32f)
            tri.lineTo(w * 0.40f, h * 0.68f)
            tri.lineTo(w * 0.72f, h * 0.50f)
            tri.close()
            canvas.drawPath(tri, fill)
        }

        /**
         * Draws the bell entirely with the fill paint in the current colour.
         */
        private fun drawBell(canvas: Canvas, w: Float, h: Float) {
            fill.style = Paint.Style.FILL
            fill.color = color
            stroke.pathEffect = null
            bellP.reset()
            // curved bell body opening to bottom
            bellP.moveTo(w * 0.26f, h * 0.64f)
            bellP.cubicTo(w * 0.24f, h * 0.34f, w * 0.35f, h * 0.20f, w * 0.50f, h * 0.20f)
            bellP.cubicTo(w * 0.65f, h * 0.20f, w * 0.76f, h * 0.34f, w * 0.74f, h * 0.64f)
            bellP.close()
            canvas.drawPath(bellP, fill)
            // mounting rim
            canvas.drawRoundRect(w * 0.16f, h * 0.60f, w * 0.84f, h * 0.70f, h * 0.05f, h * 0.05f, fill)
            // clapper ball + stub knob
            canvas.drawCircle(w * 0.5f, h * 0.82f, w * 0.08f, fill)
            canvas.drawCircle(w * 0.5f, h * 0.14f, w * 0.06f, fill)
        }
    }

    companion object {
        const val EVENT_PROGRAMME_FOCUS = "onProgrammeFocus"
        const val EVENT_PROGRAMME_SELECT = "onProgrammeSelect"
        const val EVENT_DAY_FOCUS = "onDayFocus"
        const val EVENT_EXIT_UP = "onExitUp"
        const val EVENT_EXIT_DOWN = "onExitDown"
        const val EVENT_EXIT_LEFT = "onExitLeft"
        const val EVENT_EXIT_RIGHT = "onExitRight"
        const val EVENT_PANE_FOCUS = "onPaneFocusChanged"

        const val TARGET_NOW = "now"
        const val TARGET_REMEMBERED = "remembered"
        const val TARGET_DATES = "dates"

        // Geometry — density-independent units, converted at runtime.
        private const val DAY_RAIL_W_DP = 92
        private const val DAY_RAIL_GAP_DP = 10
        private const val DAY_RAIL_PAD_DP = 8
        /**
         * Minimum list width (dp) that still lets the rail show; see onLayout.
         */
        private const val RAIL_MIN_LIST_W_DP = 240
        private const val DAY_ROW_H_DP = 32
        private const val DAY_ROW_GAP_DP = 2
        private const val DAY_ROW_RADIUS_DP = 8
        private const val ROW_H_DP = 38
        private const val ROW_RADIUS_DP = 8
        /**
         * Cap on failed posted focus attempts per focusRowAt call, one attempt per frame.
         */
        private const val MAX_FOCUS_ATTEMPTS = 40

        private const val AREA_NONE = 0
        private const val AREA_DATES = 1
        private const val AREA_ROWS = 2

        /**
         * Matched with payloads.contains in onBindViewHolder.
         */
        private const val PAYLOAD_BASE = "base"

        // Palette.
        private val INK = Color.parseColor("#111113")
        private val INK_DIM = Color.argb(166, 17, 17, 19)
        private val GOLD = Color.parseColor("#E8B44A")
        private val PRIMARY = Color.parseColor("#F5F5F7")
        private val SECONDARY = Color.parseColor("#9A9AA2")
        private val ACCENT_SOFT = Color.argb(36, 232, 180, 74)
        private val OUTLINE = Color.argb(36, 255, 255, 255)
        private val FOCUS = Color.parseColor("#FFFFFF")
        private val SKELETON = Color.argb(26, 255, 255, 255)

        // FNV-1a-style 64-bit hash of the row id, used as the stable item id.
        private fun stableId(value: String): Long {
            // Each UTF-16 char is XORed in, then multiplied; Long multiplication wraps on
            // overflow, so the result is deterministic for a given id.
            var hash = 1469598103934665603L
            for (ch in value) {
                hash = hash xor ch.code.toLong()
                hash *= 0x100000001b3L
            }
            return hash
        }
    }
}
