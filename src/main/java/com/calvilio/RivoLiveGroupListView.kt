/*
 * Shows a vertical, D-pad focusable list of group rows and thin divider rows for a React Native
 * host, and reports focus moves and selections back as events. setRows copies the list into
 * `rows`, which GroupAdapter reads directly. The adapter builds and binds row views, and each
 * row's focus and key listeners call emit, which dispatches a RowEvent. Focus requests from
 * requestFocusPreferred or setFocusNonce raise `focusPending`; drainPendingFocus then posts
 * focusRemembered, which scrolls to the target row and retries frame by frame until the row view
 * can take focus. The `covered` flag cancels pending focus work, and a posted measureAndLayout
 * runnable re-measures the view whenever its size or its rows change.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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
import kotlin.math.roundToInt

/**
 * Native focused channel-group list.
 *
 * A RecyclerView with fixed 40dp group rows. It only renders and
 * emits focus/select.
 *
 * Render model:
 * - Each row carries an optional trailing count (null hides it).
 * - Divider rows are thin, non-focusable separators.
 * - The focused row is a solid #FFFFFF fill.
 *
 * Focus architecture:
 * - `setRows` is idempotent (equal lists are ignored).
 * - We maintain the visible row set as a `RecyclerView` with
 *   stable row ids.
 * - Events: `onRowFocus` (coalescable) and `onRowSelect` with the
 *   group id + index.
 */
class RivoLiveGroupListView(context: Context) : FrameLayout(context) {

    /** One live-group row. [count] null hides the trailing count. */
    data class Row(
        val id: String,
        val label: String,
        val count: Int?,
        val divider: Boolean,
        val pinned: Boolean,
        val locked: Boolean,
    )

    /**
     * Each RowEvent carries one of these two names; only EVENT_ROW_FOCUS events are allowed to
     * coalesce.
     */
    companion object {
        const val EVENT_ROW_FOCUS = "onRowFocus"
        const val EVENT_ROW_SELECT = "onRowSelect"

        // Row geometry: 40dp row, 10dp horizontal padding,
        // 13sp label, 12sp count.
        private const val ROW_HEIGHT_DP = 40
        private const val ROW_PADDING_H_DP = 10
        private const val LABEL_SP = 13f
        private const val COUNT_SP = 12f
        private const val RADIUS_DP = 6
        private const val FOCUS_INSET_DP = 2
        private const val COUNT_GAP_DP = 8

        private const val GLYPH_BOX_DP = 12
        private const val GLYPH_GAP_DP = 6
        private const val DIVIDER_HEIGHT_DP = 9

        /**
         * Limits how many times focusRemembered retries once the target row's view holder is
         * missing. Each retry waits for the next animation frame.
         */
        private const val MAX_FOCUS_ATTEMPTS = 40
        /**
         * Divider rows get their own view type, so they never receive a GroupHolder and are never
         * bound, colored or focused.
         */
        private const val TYPE_ROW = 0
        private const val TYPE_DIVIDER = 1

        // FNV-style 64-bit hash of the row id.
        private fun stableId(value: String): Long {
            var h = 1469598103934665603L
            for (c in value) { h = h xor c.code.toLong(); h *= 0x100000001b3L }
            return h
        }

        // Palette.
        private val FOCUS_COLOR = Color.parseColor("#FFFFFF")
        private val INK_COLOR = Color.parseColor("#111113")
        private val GOLD_COLOR = Color.parseColor("#E8B44A")
        private val PRIMARY_COLOR = Color.parseColor("#F5F5F7")
        private val SECONDARY_COLOR = Color.parseColor("#9A9AA2")
        /**
         * ARGB with alpha 0x24, about 14% opaque white. It is used for the 1dp divider line.
         */
        private val OUTLINE_COLOR = Color.parseColor("#24FFFFFF")
    }

    /**
     * Owned by this view and read directly by GroupAdapter, so every change to it must be followed
     * by an adapter notify.
     */
    private val rows = mutableListOf<Row>()
    /**
     * Starts at Int.MIN_VALUE so the first version passed to acceptRowsVersion is accepted, unless
     * that version is Int.MIN_VALUE itself.
     */
    private var rowsVersion: Int = Int.MIN_VALUE
    private var activeId: String? = null
    /**
     * One-shot target set by setFocusNonce. It is cleared once focus lands, when retries run out,
     * or when the view becomes covered.
     */
    private var pendingTargetId: String? = null
    private var focusPending = false
    private var focusAttempts = 0
    /**
     * Makes requestFocusPreferred take effect only once for the life of the view.
     */
    private var autoFocusRequested = false
    private var lastFocusNonce = 0
    /**
     * Updated by each row's focus listener. focusRemembered uses it, before activeId, as the
     * fallback target.
     */
    private var lastFocusedId: String? = null
    private var covered = false
    private var bandHeightDp = 0
    /**
     * Takes a lambda rather than a value so that it reads the current `covered` flag each time.
     */
    private val focusWatchdog = RivoFocusWatchdog(this, { covered })

    private val adapter = GroupAdapter()
    private val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    /**
     * The list itself is not focusable and hands focus to its rows. With no item animator,
     * notifyItemChanged rebinds without a change animation. The attach and layout listeners retry
     * pending focus once new row views exist.
     */
    private val recyclerView = RecyclerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setLayoutManager(this@RivoLiveGroupListView.layoutManager)
        adapter = this@RivoLiveGroupListView.adapter
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        setPreserveFocusAfterLayout(true)
        setItemAnimator(null)
        setHasFixedSize(false)
        setItemViewCacheSize(18)
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = drainPendingFocus()
            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> drainPendingFocus() }
    }
    /**
     * Size recorded at the last completed measureAndLayout. init sets both to -1, so the first
     * size check in requestLayout never matches.
     */
    private var lastLaidOutWidth = 0
    private var lastLaidOutHeight = 0
    /**
     * Measures this view at exactly its current size and lays it out at its current bounds. It is
     * skipped at zero width or height, so the recorded size stays stale and the next requestLayout
     * posts it again.
     */
    private val measureAndLayout = Runnable {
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

    init {
        addView(recyclerView)
        lastLaidOutWidth = -1
        lastLaidOutHeight = -1
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The watchdog is attached after super and detached before super, so it is only live while
        // the view is attached.
        focusWatchdog.attach()
    }

    override fun onDetachedFromWindow() {
        focusWatchdog.detach()
        super.onDetachedFromWindow()
    }

    /**
     * List equality compares the Row data classes field by field, so an identical list skips the
     * full rebind. Before posting a new re-layout, any earlier queued one is removed, so at most
     * one stays queued. Pending focus is then retried against the new rows.
     */
    fun setRows(next: List<Row>) {
        if (next == rows) return
        rows.clear(); rows.addAll(next); adapter.notifyDataSetChanged()
        removeCallbacks(measureAndLayout); post(measureAndLayout)
        drainPendingFocus()
    }

    /** Returns false when [version] matches the last accepted version. */
    fun acceptRowsVersion(version: Int): Boolean {
        if (version == rowsVersion) return false
        rowsVersion = version
        return true
    }

    /**
     * Visible rows are recolored immediately through repaintVisibleRows, which reads each child's
     * live focus state. The indices are computed before activeId changes, so they cover both the
     * old and the new id.
     */
    fun setActiveId(value: String?) {
        if (value == activeId) return
        // The old and new active rows are marked changed, since rows held in the view cache come
        // back without a bind.
        val changed = rows.indices.filter { rows[it].id == activeId || rows[it].id == value }
        activeId = value
        repaintVisibleRows()
        changed.forEach { adapter.notifyItemChanged(it) }
    }

    /** While covered, pending focus requests are dropped. */
    fun setCovered(value: Boolean) {
        if (covered == value) return
        covered = value
        if (covered) {
            focusPending = false
            pendingTargetId = null
        }
    }

    /** Caps the list height at the given band height in dp; 0 uses the
     * full view height. */
    fun setBandHeight(value: Int) {
        if (value == bandHeightDp) return
        bandHeightDp = value
        // Goes through the overridden requestLayout, which also posts measureAndLayout when the
        // size has changed.
        requestLayout()
    }

    /**
     * The list is pinned to the top at full width. With a 200dp band at density 2 (400px), a 300px
     * view gives a 300px list and an 800px view gives a 400px list, leaving the rest empty.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l; val h = b - t
        if (w <= 0 || h <= 0) return
        val listHeight = if (bandHeightDp > 0) {
            dp(bandHeightDp).coerceAtMost(h)
        } else {
            h
        }
        recyclerView.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY),
        )
        recyclerView.layout(0, 0, w, listHeight)
    }

    /**
     * Only the first call ever has an effect. It resets the retry counter before queuing focus.
     */
    fun requestFocusPreferred() {
        if (autoFocusRequested) return
        autoFocusRequested = true
        focusPending = true
        focusAttempts = 0
        drainPendingFocus()
    }

    /** Parent-driven focus restore: each new non-zero nonce focuses
     * [targetId], falling back to the remembered row. */
    fun setFocusNonce(value: Int, targetId: String?) {
        // lastFocusNonce is stored before the posted check, so a nonce that is dropped because the
        // view is covered will not be retried if the same value is sent again.
        if (value == 0 || value == lastFocusNonce) return
        lastFocusNonce = value
        post {
            if (covered) return@post
            pendingTargetId = targetId
            focusPending = true
            focusAttempts = 0
            drainPendingFocus()
        }
    }

    /**
     * Puts the top of the target row one row height above the list's vertical middle. With a 400px
     * list at density 2, the offset is 200 - 80 = 120px. It falls back to this view's height
     * before the list is laid out and is never negative.
     */
    private fun centerOffset(): Int { val h = if (recyclerView.height > 0) recyclerView.height else height; return maxOf(0, h / 2 - dp(ROW_HEIGHT_DP)) }

    /**
     * Target order: pendingTargetId, then lastFocusedId or activeId, then the first non-divider
     * row; dividers never match. With no rows it re-arms focusPending so that setRows can drain it
     * later. With only dividers it returns with nothing pending.
     */
    private fun focusRemembered() {
        if (rows.isEmpty()) { focusPending = true; return }
        val position = pendingTargetId
            ?.let { id -> rows.indexOfFirst { !it.divider && it.id == id } }
            ?.takeIf { it >= 0 }
            ?: run {
                val preferred = lastFocusedId ?: activeId
                rows.indexOfFirst { !it.divider && it.id == preferred }
            }.takeIf { it >= 0 }
            ?: rows.indexOfFirst { !it.divider }
        if (position < 0) return
        layoutManager.scrollToPositionWithOffset(position, centerOffset())
        // Posted after the pass that lays out the scroll, so the view holder can be looked up.
        removeCallbacks(measureAndLayout); post(measureAndLayout)
        // When the holder is not laid out yet, focusPending is set again so that the frame-delayed
        // drainPendingFocus passes its guard. After MAX_FOCUS_ATTEMPTS failures the request and
        // its target are dropped.
        recyclerView.post {
            if (covered) { focusPending = false; pendingTargetId = null; return@post }
            val focused = recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() == true
            focusPending = !focused
            if (!focused) {
                if (++focusAttempts <= MAX_FOCUS_ATTEMPTS) recyclerView.postOnAnimation { drainPendingFocus() }
                else { focusPending = false; pendingTargetId = null }
            } else { focusAttempts = 0; pendingTargetId = null }
        }
    }

    /**
     * Checks state both before posting and when the post runs, because covered or the rows may
     * change in between. focusPending is cleared first, so several drains queued by child attaches
     * and layouts start focusRemembered only once.
     */
    private fun drainPendingFocus() {
        if (covered || !focusPending || rows.isEmpty()) return
        post {
            if (covered || !focusPending || rows.isEmpty()) return@post
            focusPending = false
            focusRemembered()
        }
    }

    /**
     * Recolors only the attached children, using each child's current focus. Rows in the view
     * cache are handled by the notifyItemChanged calls in setActiveId.
     */
    private fun repaintVisibleRows() {
        for (index in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(index)
            val holder = recyclerView.getChildViewHolder(child) as? GroupHolder ?: continue
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION || rows[position].divider) continue
            applyColors(holder, child.isFocused, rows[position])
        }
    }

    /**
     * Uses this view's id as the React tag. When no dispatcher is found, the event is dropped.
     */
    private fun emit(eventName: String, row: Row, index: Int) {
        val context = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, id) ?: return
        dispatcher.dispatchEvent(RowEvent(
            surfaceId = UIManagerHelper.getSurfaceId(context),
            viewTag = id,
            eventName = eventName,
            rowId = row.id,
            index = index,
        ))
    }

    /**
     * Color priority is focused (dark ink on the white fill), then active (gold), then plain. The
     * font call gets true for focused or active rows. The count is dimmed to 65% alpha only while
     * focused.
     */
    private fun applyColors(holder: GroupHolder, focused: Boolean, row: Row) {
        holder.label.setTextColor(if (focused) INK_COLOR else if (row.id == activeId) GOLD_COLOR else PRIMARY_COLOR)
        holder.label.typeface = RivoFonts.body(holder.label.context, focused || row.id == activeId)
        holder.count.setTextColor(if (focused) INK_COLOR else SECONDARY_COLOR)
        holder.count.alpha = if (focused) 0.65f else 1f
        holder.pin.tint = if (focused) INK_COLOR else GOLD_COLOR
        holder.lock.tint = if (focused) INK_COLOR else SECONDARY_COLOR
    }

    /**
     * Builds a new white rounded drawable for each call, inset 2dp on both axes by RivoFocusFill.
     */
    private fun focusBackground(): RivoFocusFill {
        val drawable = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            cornerRadius = dp(RADIUS_DP).toFloat()
            setColor(FOCUS_COLOR)
        }
        return RivoFocusFill(drawable, dp(FOCUS_INSET_DP), dp(FOCUS_INSET_DP))
    }

    /**
     * Always forwards to super. The manual measure and layout is posted only when the size differs
     * from the last completed measureAndLayout run.
     */
    override fun requestLayout() { super.requestLayout(); if (width == lastLaidOutWidth && height == lastLaidOutHeight) return; removeCallbacks(measureAndLayout); post(measureAndLayout) }

    /**
     * Stable ids come from hashing the row id, so a row keeps its item id across setRows calls
     * even if its position changes.
     */
    private inner class GroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        init { setHasStableIds(true) }
        override fun getItemCount(): Int = rows.size
        override fun getItemId(position: Int): Long = stableId(rows[position].id)
        override fun getItemViewType(position: Int): Int = if (rows[position].divider) TYPE_DIVIDER else TYPE_ROW
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_DIVIDER) {
                val divider = FrameLayout(context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(DIVIDER_HEIGHT_DP))
                    isFocusable = false
                    addView(
                        View(context).apply {
                            setBackgroundColor(OUTLINE_COLOR)
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                dp(1),
                                Gravity.CENTER_VERTICAL,
                            ).apply {
                                marginStart = dp(ROW_PADDING_H_DP)
                                marginEnd = dp(ROW_PADDING_H_DP)
                            }
                        },
                    )
                }
                return object : RecyclerView.ViewHolder(divider) {}
            }
            // Rows take focus from the D-pad or keys only, not from touch mode.
            val root = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT_DP)); setPadding(dp(ROW_PADDING_H_DP), 0, dp(ROW_PADDING_H_DP), 0); isFocusable = true; isFocusableInTouchMode = false }
            val pin = TinyGlyphView(context, TinyGlyphView.Kind.PIN).apply { layoutParams = LinearLayout.LayoutParams(dp(GLYPH_BOX_DP), dp(GLYPH_BOX_DP)).apply { marginEnd = dp(GLYPH_GAP_DP) }; visibility = View.GONE }
            // Weight 1 with zero width gives the label all the space left over, ending in an
            // ellipsis, so the lock and count stay visible.
            val label = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); maxLines = 1; setSingleLine(true); ellipsize = TextUtils.TruncateAt.END; includeFontPadding = false; textSize = LABEL_SP; typeface = RivoFonts.body(context) }
            val lock = TinyGlyphView(context, TinyGlyphView.Kind.LOCK).apply {
                layoutParams = LinearLayout.LayoutParams(dp(GLYPH_BOX_DP), dp(GLYPH_BOX_DP)).apply { marginStart = dp(GLYPH_GAP_DP) }
                visibility = View.GONE
            }
            val count = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(COUNT_GAP_DP) }; includeFontPadding = false; textSize = COUNT_SP; typeface = RivoFonts.mono(context) }
            // Child order from start to end: pin, label, lock, count.
            root.addView(pin); root.addView(label); root.addView(lock); root.addView(count)
            return GroupHolder(root, pin, label, lock, count)
        }

        /**
         * Divider holders return early. The background follows the holder's current focus because
         * a recycled, already focused view can be rebound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val groupHolder = holder as? GroupHolder ?: return
            val row = rows[position]
            groupHolder.label.text = row.label
            groupHolder.count.text = row.count?.toString() ?: ""
            groupHolder.count.visibility = if (row.count == null) View.GONE else View.VISIBLE
            groupHolder.pin.visibility = if (row.pinned) View.VISIBLE else View.GONE
            groupHolder.lock.visibility = if (row.locked) View.VISIBLE else View.GONE
            groupHolder.root.background = if (groupHolder.root.isFocused) focusBackground() else null
            applyColors(groupHolder, groupHolder.root.isFocused, row)
            // At focus time it looks up the row at the holder's current position and falls back to
            // the row captured at bind time. A focus event is emitted only while the position is
            // valid.
            groupHolder.root.setOnFocusChangeListener { _, hasFocus ->
                val current = groupHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { rows[it] } ?: row
                groupHolder.root.background = if (hasFocus) focusBackground() else null
                if (hasFocus) {
                    lastFocusedId = current.id
                    applyColors(groupHolder, true, current)
                    groupHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { emit(EVENT_ROW_FOCUS, current, it) }
                } else applyColors(groupHolder, false, current)
            }
            // Selects on key-up of DPAD_CENTER or ENTER and consumes only that up event. Key-down
            // and all other keys return false, so default focus navigation still runs.
            groupHolder.root.setOnKeyListener { _, keyCode, event -> if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.action == KeyEvent.ACTION_UP) { groupHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { emit(EVENT_ROW_SELECT, rows[it], it) }; true } else false }
        }
    }

    /**
     * Draws everything in fractions of its own size, so the glyph scales with its 12dp box. The
     * tint setter invalidates only when the color actually changes.
     */
    private class TinyGlyphView(
        context: Context,
        private val kind: Kind,
    ) : View(context) {
        enum class Kind { PIN, LOCK }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = resources.displayMetrics.density * 1.25f; strokeCap = Paint.Cap.ROUND }
        var tint: Int = GOLD_COLOR
            set(value) { if (field != value) { field = value; invalidate() } }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas); paint.color = tint; stroke.color = tint
            val w = width.toFloat(); val h = height.toFloat()
            // Lock: a filled rounded body in the lower half with a stroked arch above it. Pin:
            // rotated -35 degrees about the center, drawn as a ring head, a shaft and a short
            // crossbar.
            if (kind == Kind.LOCK) { canvas.drawRoundRect(w * .18f, h * .43f, w * .82f, h * .88f, w * .1f, w * .1f, paint); val arc = Path(); arc.moveTo(w * .34f, h * .44f); arc.cubicTo(w * .34f, h * .12f, w * .66f, h * .12f, w * .66f, h * .44f); canvas.drawPath(arc, stroke) }
            else { canvas.save(); canvas.rotate(-35f, w / 2f, h / 2f); canvas.drawCircle(w * .48f, h * .34f, w * .18f, stroke); canvas.drawLine(w * .48f, h * .51f, w * .48f, h * .85f, stroke); canvas.drawLine(w * .4f, h * .58f, w * .56f, h * .58f, stroke); canvas.restore() }
        }
    }

    private inner class GroupHolder(
        val root: LinearLayout,
        val pin: TinyGlyphView,
        val label: TextView,
        val lock: TinyGlyphView,
        val count: TextView,
    ) : RecyclerView.ViewHolder(root)

    /**
     * Payload is the row id and its adapter index. Only focus events may be merged by the
     * dispatcher, so rapid focus moves can collapse, while every select event is dispatched on its
     * own.
     */
    private class RowEvent(
        surfaceId: Int,
        viewTag: Int,
        private val eventName: String,
        private val rowId: String,
        private val index: Int,
    ) : Event<RowEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = eventName

        override fun canCoalesce(): Boolean = eventName == EVENT_ROW_FOCUS

        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putString("id", rowId)
            putInt("index", index)
        }
    }

    /**
     * Rounds to the nearest pixel: 9dp at density 1.5 gives 13.5, which becomes 14px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
