/*
 * Draws a React Native navigation rail on a custom ViewGroup. JS setters store the items, active
 * route, brand label, focus nonces and cover state, and each one either redraws, rebuilds the
 * child rows or posts a focus request. Focus moves between FocusNode children, whose listener
 * writes intendedIndex and schedules a Choreographer callback. commitFocusState then copies that
 * into focusedIndex and expanded, which onDraw reads to paint the scrim, sheet, brand and rows.
 * Events go back through the React event dispatcher from row key listeners, commitFocusState and
 * detachment, and pillTop is shared by onLayout and drawRow so the focusable views sit under the
 * drawn pills.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import kotlin.math.roundToInt

/**
 * Left-edge navigation rail: a collapsed glyph column that expands into a
 * sheet while one of its rows has focus, and collapses again when focus
 * leaves the rows.
 *
 * - Rows are real focusable child `View`s, so Android's focus search moves
 *   between them; the rail itself is never focusable.
 * - Focus changes are recorded immediately (intendedIndex) and applied to the
 *   drawn state on the next Choreographer frame.
 * - DPAD_CENTER/ENTER emits onItemSelect and DPAD_RIGHT emits onRequestContent,
 *   each only on a key-up whose key-down was seen by the rail.
 * - Focus requests (setFocusNonce) that arrive before the rows exist are kept
 *   and drained once rows are created or the view is attached.
 * - setCovered(true) blocks the rows from focus and collapses the rail.
 */
class RivoNavRailView(context: Context) : ViewGroup(context) {
    /**
     * Data-class equality lets setItems skip an identical list, and the route is the key for glyph
     * lookup, the active row and focus restore.
     */
    data class Item(val route: String, val label: String)

    /**
     * The three event names are what RouteEvent and ExpandedEvent report from getEventName. The
     * DP/SP sizes are turned into pixels by dp, dpI and sp at the moment they are used.
     */
    companion object {
        const val EVENT_SELECT = "onItemSelect"
        const val EVENT_REQUEST_CONTENT = "onRequestContent"
        const val EVENT_EXPANDED = "onExpandedChange"

        private const val HOST_W_DP = 272f
        private const val SCRIM_W_DP = 72f
        private const val TAIL_DP = 56f
        private const val OVERSCAN_DP = 27f
        private const val PILL_DP = 36f
        private const val ROW_PITCH_DP = 43f
        private const val PILL_INSET_DP = 3.5f
        private const val PILL_LEFT_DP = 12f
        private const val GLYPH_DP = 20f
        private const val BAR_W_DP = 3f
        private const val BAR_H_DP = 20f
        private const val CAPSULE_LEFT_DP = 36f
        private const val CAPSULE_RIGHT_DP = 200f
        private const val BRAND_ROW_DP = 40f

        private const val BRAND_MARK_DP = 24f
        private const val BRAND_WORDMARK_H_DP = 17f
        private const val BRAND_WM_X_DP = 16f
        private const val BRAND_TEXT_X_DP = 60f
        private const val LABEL_X_DP = 62f
        private const val LABEL_SP = 15f
        private const val COLLAPSED_DP = 60f
        private const val EXPANDED_DP = 216f

        private val PANEL_COLOR = Color.parseColor("#0B0B0D")
        private val PRIMARY_COLOR = Color.parseColor("#F5F5F7")
        private val IDLE_COLOR = Color.parseColor("#9A9AA2")
        private val FOCUS_COLOR = Color.parseColor("#FFFFFF")
        private val INK_COLOR = Color.parseColor("#111113")
        private val GOLD_COLOR = Color.parseColor("#E8B44A")
    }

    // Route-based state set from JS; rows are created only by setItems.
    private val items = mutableListOf<Item>()
    /**
     * Holds one focusable child per entry of items at the same index; setItems keeps the two lists
     * the same length.
     */
    private val nodes = mutableListOf<FocusNode>()
    /**
     * Starts as "home", and setActiveRoute falls back to it for null, so activeIndex always has a
     * default route to look for.
     */
    private var activeRoute = "home"
    private var brandLabel = ""

    /**
     * The row that holds Android focus right now, or -1; written by the row focus listeners and
     * setCovered, and read only by commitFocusState.
     */
    private var intendedIndex = -1
    // The focused row whose rect/glyph state IS drawn right now.
    private var focusedIndex = -1
    // True while a row is focused; reported to JS via onExpandedChange.
    private var expanded = false
    /**
     * While true, focus requests are dropped, addFocusables offers nothing and the rows are
     * blocked from focus.
     */
    private var covered = false

    /**
     * The last nonce accepted; a repeated value is ignored even if it came in while covered, so it
     * is not replayed on uncover.
     */
    private var lastFocusNonce = 0
    /**
     * Set when a nonce arrives before any rows exist; drainPendingFocusActive consumes it once
     * rows exist and the rail is uncovered.
     */
    private var pendingFocusActive = false
    // A key-up only acts when the rail also saw the matching key-down.
    private var sawCenterDown = false
    /**
     * The Center and Right flags are shared by all rows, and every focus change resets both, so a
     * key-down on one row and a key-up on another emits nothing.
     */
    private var sawRightDown = false
    /**
     * Tracks whether frameCommit is posted, so scheduleFocusCommit and detach know whether there
     * is a callback to remove.
     */
    private var commitScheduled = false

    /**
     * One Paint is reused for every fill; a shader set on it is cleared right after its drawRect,
     * so later solid-colour fills are not affected.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    /**
     * Built lazily on the first draw and then reused; the gradient depends only on density, not on
     * the view size.
     */
    private var scrimShader: LinearGradient? = null
    private var tailShader: LinearGradient? = null

    /**
     * On API 28 and later this asks Typeface.create for the numeric weight. Below that, weights of
     * 700 or more use the body call with true and lighter ones use the plain body face, so idle
     * and strong labels can only differ there by that switch.
     */
    private fun weighted(weight: Int): Typeface {
        val typeBody = RivoFonts.body(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(typeBody, weight, false)
        } else if (weight >= 700) {
            RivoFonts.body(context, true)
        } else {
            typeBody
        }
    }
    private val typeIdle: Typeface = weighted(600)
    private val typeStrong: Typeface = weighted(700)
    private val typeBrand: Typeface = weighted(800)

    /**
     * mutate() gives each drawable its own state, so the setTint and setBounds calls in the draw
     * code do not change other users of the same resource.
     */
    private fun loadGlyph(res: Int): Drawable? =
        ContextCompat.getDrawable(context, res)?.mutate()

    /**
     * Glyphs are looked up by route; a route with no key here, or whose resource fails to load,
     * draws its row with no glyph.
     */
    private val glyphs: Map<String, Drawable?> = mapOf(
        "search" to loadGlyph(R.drawable.ic_rivo_nav_search),
        "home" to loadGlyph(R.drawable.ic_rivo_nav_home),
        "live" to loadGlyph(R.drawable.ic_rivo_nav_live),
        "movies" to loadGlyph(R.drawable.ic_rivo_nav_movies),
        "series" to loadGlyph(R.drawable.ic_rivo_nav_series),
        "matchday" to loadGlyph(R.drawable.ic_rivo_nav_matchday),
        "watchlist" to loadGlyph(R.drawable.ic_rivo_nav_watchlist),
        "settings" to loadGlyph(R.drawable.ic_rivo_nav_settings),
    )

    private val brandMark: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.ic_rivo_brand)?.mutate()

    private val brandWordmark: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.ic_rivo_wordmark)?.mutate()

    // Focus watchdog, told whether the rail is currently covered.
    private val focusWatchdog = RivoFocusWatchdog(this, { covered })

    /**
     * Checks covered when it runs, not when posted, because setCovered can change between the post
     * and the run; it focuses the row of activeIndex.
     */
    private val focusActiveRunnable = Runnable {
        if (!covered) nodes.getOrNull(activeIndex())?.requestFocus()
    }

    private val choreographer = Choreographer.getInstance()
    /**
     * Clears the flag before committing so a focus change made during the commit can schedule a
     * new frame.
     */
    private val frameCommit = Choreographer.FrameCallback {
        commitScheduled = false
        commitFocusState()
    }

    init {
        // ViewGroup defaults to not drawing; this view paints a scrim and the glyph rail.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // The container itself never takes focus; only the row nodes are focus participants.
        isFocusable = false
        // Rows may still take focus; the rail only ever holds focus through them.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    fun setItems(next: List<Item>) {
        // The first case keeps the rows when only labels changed. For example, renaming "Movies"
        // to "Films" on the same routes updates contentDescription and redraws without removing
        // the focused view.
        if (next == items) return
        if (items.size == next.size && items.indices.all { items[it].route == next[it].route }) {
            items.clear()
            items.addAll(next)
            nodes.forEachIndexed { i, node -> node.contentDescription = items[i].label }
            invalidate()
            return
        }
        // Both values are read before removeAllViews, because removing the focused child takes
        // focus away from the rail.
        val previousRoute = items.getOrNull(focusedIndex)?.route
        val hadFocus = hasFocus()
        // Routes changed: rebuild the rows as real child views so Android's
        // focus search sees them.
        items.clear()
        items.addAll(next)
        removeAllViews()
        nodes.clear()
        items.forEachIndexed { index, item ->
            val node = FocusNode(context, index)
            node.contentDescription = item.label
            nodes.add(node)
            addView(node)
        }
        requestLayout()
        invalidate()
        // Focus is restored to the row with the same route on a posted run, after requestLayout's
        // measure pass has placed the new rows. If that route is gone, no row is focused.
        if (hadFocus && previousRoute != null && !covered) {
            val restoredIndex = items.indexOfFirst { it.route == previousRoute }
            if (restoredIndex >= 0) post { nodes.getOrNull(restoredIndex)?.requestFocus() }
        }
        drainPendingFocusActive()
    }

    fun setActiveRoute(route: String?) {
        // A null route from JS means "home"; the same route again does nothing.
        val r = route ?: "home"
        if (activeRoute == r) return
        activeRoute = r
        invalidate()
    }

    fun setBrandLabel(label: String?) {
        val l = label ?: ""
        if (brandLabel == l) return
        brandLabel = l
        // The brand label is drawn only while expanded, so a collapsed rail stores it without
        // redrawing.
        if (expanded) invalidate()
    }

    fun setFocusNonce(nonce: Int) {
        // Zero is never acted on, so a nonce has to change to a non-zero value to move focus to
        // the active row.
        if (nonce == 0 || nonce == lastFocusNonce) return
        lastFocusNonce = nonce
        if (covered) return
        // With no rows, the request waits in pendingFocusActive until setItems or
        // onAttachedToWindow drains it.
        if (nodes.isEmpty()) {
            // Don't lose the nonce if it arrives before our setItems.
            pendingFocusActive = true
            return
        }
        post(focusActiveRunnable)
    }

    fun setCovered(value: Boolean) {
        if (covered == value) return
        covered = value
        // Covering drops any pending or posted focus request and sets intendedIndex to -1 before
        // scheduling, so the next frame commits a collapse and emits onExpandedChange(false) if
        // the rail was expanded.
        if (value) {
            pendingFocusActive = false
            removeCallbacks(focusActiveRunnable)
            // Block focus on the rows while covered; restored on uncover.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Drop focus before the collapse frame runs.
            if (hasFocus()) clearFocus()
            intendedIndex = -1
            scheduleFocusCommit()
        } else {
            // Uncovering only allows focus again; it does not move focus into the rail.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    private fun drainPendingFocusActive() {
        // Only runs with rows present and the rail uncovered; otherwise the flag stays set for a
        // later call.
        if (!pendingFocusActive || covered || nodes.isEmpty()) return
        pendingFocusActive = false
        post(focusActiveRunnable)
    }

    /**
     * Index of the active route, else the "home" row, else 0. With items of search, live and
     * movies and activeRoute "matchday", the result is 0; with no items it is also 0, and callers
     * use getOrNull.
     */
    private fun activeIndex(): Int {
        val i = items.indexOfFirst { it.route == activeRoute }
        if (i >= 0) return i
        val home = items.indexOfFirst { it.route == "home" }
        return if (home >= 0) home else 0
    }

    /**
     * Focus search collects its candidates here. While covered the rail offers none, so focus
     * can't enter it.
     */
    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        if (covered) return
        // While unfocused, only a LEFT move may enter the rail, and only at
        // the active row.
        if (!hasFocus()) {
            // Up, down and right moves from outside add no candidates, so they pass the rail by. A
            // LEFT move adds only the active row, so entering always lands there.
            if (direction != View.FOCUS_LEFT) return
            nodes.getOrNull(activeIndex())?.addFocusables(views, direction, focusableMode)
            return
        }
        // Once a row has focus, every row is a candidate, so up and down moves walk between them.
        super.addFocusables(views, direction, focusableMode)
    }

    // --- focus commit: applied on the next frame ---------------------------

    private fun scheduleFocusCommit() {
        // Re-posting keeps one callback per frame. When focus moves from row 2 to row 3, the loss
        // and the gain both run before the frame, and whichever order they arrive in,
        // intendedIndex ends at 3. The rail then never commits a collapsed state and never emits a
        // false/true pair.
        if (commitScheduled) choreographer.removeFrameCallback(frameCommit)
        commitScheduled = true
        choreographer.postFrameCallback(frameCommit)
    }

    private fun commitFocusState() {
        val focused = intendedIndex >= 0
        // Nothing to do when both the row and the expanded state already match; moving focus
        // between rows redraws but emits no event.
        if (intendedIndex == focusedIndex && focused == expanded) return
        focusedIndex = intendedIndex
        val flipped = expanded != focused
        expanded = focused
        invalidate()
        // onExpandedChange fires only when expanded actually flips.
        if (flipped) emitExpanded(focused)
    }

    // --- window lifecycle --------------------------------------------------

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Also drains a nonce that arrived while rows existed but before attach, or was kept by
        // setFocusNonce.
        focusWatchdog.attach()
        drainPendingFocusActive()
    }

    override fun onDetachedFromWindow() {
        // Pending frame and posted runnables are removed so none of them runs on a detached view.
        focusWatchdog.detach()
        if (commitScheduled) {
            choreographer.removeFrameCallback(frameCommit)
            commitScheduled = false
        }
        removeCallbacks(focusActiveRunnable)
        removeCallbacks(measureAndLayout)
        pendingFocusActive = false
        // Tell JS the rail collapses when it is detached.
        if (expanded) emitExpanded(false)
        // The state is reset after emitting, so a reattached rail starts collapsed with no focused
        // row.
        intendedIndex = -1
        focusedIndex = -1
        expanded = false
        super.onDetachedFromWindow()
    }

    // --- layout ------------------------------------------------------------

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The rail asks for 272 dp by 540 dp and takes whatever the parent's specs allow.
        val w = ViewGroup.resolveSize(dpI(HOST_W_DP), widthMeasureSpec)
        val h = ViewGroup.resolveSize(dpI(540f), heightMeasureSpec)
        setMeasuredDimension(w, h)

        val pillSpec = MeasureSpec.makeMeasureSpec(dpI(PILL_DP), MeasureSpec.EXACTLY)
        // Every row is measured as an exact square of PILL_DP.
        nodes.forEach { it.measure(pillSpec, pillSpec) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Without rows there is nothing to place; pillTop would otherwise run on an empty list.
        if (nodes.isEmpty()) return
        val left = dpI(PILL_LEFT_DP)
        val pill = dpI(PILL_DP)

        // Each child is positioned with the same pillTop that drawRow uses, so the focusable view
        // lies exactly over the drawn pill.
        nodes.forEachIndexed { index, child ->
            val top = pillTop(index).roundToInt()
            child.layout(left, top, left + pill, top + pill)
        }
    }

    // React Native does not lay out these natively created children, so run a
    // measure/layout pass ourselves.
    override fun requestLayout() {
        // Each call removes any pending run before posting, so many layout requests in one pass
        // collapse into one measureAndLayout.
        super.requestLayout()
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    private val measureAndLayout = Runnable {
        // Skipped until the view has a real size; measuring at zero would lay out every row on
        // nothing.
        if (width <= 0 || height <= 0) return@Runnable
        // Re-measures at the current size and re-lays out in place, which reaches onLayout and
        // positions the rows.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
    }

    /**
     * For example, at density 1 with height 540 and 8 items: top = 67, bottom = 513, lastTop = 470
     * and lastIndex = 7. Rows 0 to 6 span 7 × 43 = 301, leaving (403 − 301) / 2 = 51 above and
     * below. Row 0 therefore starts at 118 and row 6 at 376, row 7 sits at 470, and each value
     * gets PILL_INSET_DP added.
     */
    private fun pillTop(index: Int): Float {
        val top = dp(OVERSCAN_DP) + dp(BRAND_ROW_DP)
        val bottom = height - dp(OVERSCAN_DP)
        val pitch = dp(ROW_PITCH_DP)
        val lastTop = bottom - pitch
        val lastIndex = items.lastIndex
        // The last row sits at the bottom; the others form a column centred
        // between the brand row and it.
        val rowTop = if (index != lastIndex || lastIndex <= 0) {
            top + (lastTop - top - lastIndex * pitch) / 2f + index * pitch
        } else {
            lastTop
        }
        return rowTop + dp(PILL_INSET_DP)
    }

    // --- draw: scrim, panel, brand and rows --------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawScrim(canvas)
        // The sheet is drawn after the scrim and before the brand and rows, so it covers the scrim
        // but stays under the pills and labels.
        if (expanded) drawSheet(canvas)
        drawBrand(canvas)

        items.indices.forEach { drawRow(canvas, it) }
    }

    private fun drawScrim(canvas: Canvas) {
        val w = dp(SCRIM_W_DP)
        if (scrimShader == null) {
            // A horizontal black gradient across SCRIM_W_DP, fading from opaque through a stop at
            // 70% to fully transparent.
            scrimShader = LinearGradient(
                0f,
                0f,
                w,
                0f,
                intArrayOf(
                    Color.argb(204, 0, 0, 0),
                    Color.argb(107, 0, 0, 0),
                    Color.argb(0, 0, 0, 0),
                ),
                floatArrayOf(0f, 0.7f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        fillPaint.shader = scrimShader
        canvas.drawRect(0f, 0f, w, height.toFloat(), fillPaint)
        fillPaint.shader = null
    }

    private fun drawSheet(canvas: Canvas) {
        val panelW = dp(EXPANDED_DP)
        fillPaint.color = PANEL_COLOR
        canvas.drawRect(0f, 0f, panelW, height.toFloat(), fillPaint)

        if (tailShader == null) {
            // Runs from the panel's right edge over TAIL_DP. The end colour keeps the panel's RGB
            // with alpha 0, so the sheet fades out with no hard edge.
            tailShader = LinearGradient(
                panelW,
                0f,
                panelW + dp(TAIL_DP),
                0f,
                PANEL_COLOR,
                PANEL_COLOR and 0x00FFFFFF,
                Shader.TileMode.CLAMP,
            )
        }
        fillPaint.shader = tailShader
        canvas.drawRect(panelW, 0f, panelW + dp(TAIL_DP), height.toFloat(), fillPaint)
        fillPaint.shader = null
    }

    private fun drawBrand(canvas: Canvas) {
        // The brand is centred on the pill column (12 + 18 = 30 dp across) and in the middle of
        // the brand row (27 + 20 = 47 dp down).
        val x = dp(PILL_LEFT_DP + PILL_DP / 2f)
        val y = dp(OVERSCAN_DP) + dp(BRAND_ROW_DP) / 2f

        // Collapsed (or with no wordmark): the brand mark, scaled to its aspect ratio.
        if (!expanded || brandWordmark == null) {
            brandMark?.let { mark ->
                val markW = dp(BRAND_MARK_DP)
                val intrinsicMarkW = mark.intrinsicWidth
                val intrinsicMarkH = mark.intrinsicHeight
                // Height follows the drawable's aspect ratio; a 48 × 32 intrinsic mark at 24 dp
                // wide gets 32 × 24 / 48 = 16 dp. Without an intrinsic size it is drawn square.
                val markH = if (intrinsicMarkW > 0 && intrinsicMarkH > 0) intrinsicMarkH * markW / intrinsicMarkW else markW
                val half = markW / 2f
                val halfH = markH / 2f
                mark.setBounds(
                    (x - half).roundToInt(),
                    (y - halfH).roundToInt(),
                    (x + half).roundToInt(),
                    (y + halfH).roundToInt(),
                )
                mark.draw(canvas)
            }
        }

        if (!expanded) return // collapsed = pure tab affordances, no text
        // Expanded: the wordmark at a fixed height, else the brand label as text.
        brandWordmark?.let { word ->
            val intrinsicW = word.intrinsicWidth
            val intrinsicH = word.intrinsicHeight
            // A wordmark with no intrinsic size is skipped, and the code falls through to the text
            // label.
            if (intrinsicW > 0 && intrinsicH > 0) {
                val h = dp(BRAND_WORDMARK_H_DP)
                // Width keeps the aspect ratio at the fixed height; a 120 × 24 wordmark at 17 dp
                // high is 85 dp wide, starting at BRAND_WM_X_DP.
                val w = intrinsicW * h / intrinsicH
                val startX = dp(BRAND_WM_X_DP)
                val half = h / 2f
                word.setBounds(
                    startX.roundToInt(),
                    (y - half).roundToInt(),
                    (startX + w).roundToInt(),
                    (y + half).roundToInt(),
                )
                word.draw(canvas)
                return
            }
        }
        if (brandLabel.isNotEmpty()) {
            textPaint.typeface = typeBrand
            textPaint.color = PRIMARY_COLOR
            textPaint.textSize = sp(LABEL_SP)
            // The baseline is shifted by half of ascent plus descent to centre the text on y; with
            // ascent −14 and descent 4 it sits 5 px below y.
            canvas.drawText(brandLabel, dp(BRAND_TEXT_X_DP), y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
        }
    }

    private fun drawRow(canvas: Canvas, index: Int) {
        val item = items.getOrNull(index) ?: return
        val pill = dp(PILL_DP)
        val centerX = dp(PILL_LEFT_DP + PILL_DP / 2f)
        val top = pillTop(index)
        val centerY = top + pill / 2f
        val focused = index == focusedIndex
        // Focus takes precedence, so a row that is both focused and active is drawn only as
        // focused.
        val active = !focused && item.route == activeRoute

        // Focused row = white filled capsule/pill; active row = gold
        // LEFT BAR; idle = nothing (glyph carries it).
        if (focused && expanded) {
            fillPaint.color = FOCUS_COLOR
            rectF.set(centerX - pill / 2f, top, dp(CAPSULE_RIGHT_DP), top + pill)
            canvas.drawRoundRect(rectF, pill / 2f, pill / 2f, fillPaint)
        } else if (focused) {
            fillPaint.color = FOCUS_COLOR
            canvas.drawCircle(centerX, centerY, pill / 2f, fillPaint)
        } else if (active) {
            fillPaint.color = GOLD_COLOR
            rectF.set(0f, centerY - dp(BAR_H_DP) / 2f, dp(BAR_W_DP), centerY + dp(BAR_H_DP) / 2f)
            canvas.drawRoundRect(rectF, dp(2f), dp(2f), fillPaint)
        }

        // Glyph: focus -> filled-state ink, active -> gold, else muted.
        val glyphColor = when {
            focused -> INK_COLOR
            active -> GOLD_COLOR
            else -> IDLE_COLOR
        }
        glyphs[item.route]?.let { glyph ->
            glyph.setTint(glyphColor)
            val half = dp(GLYPH_DP) / 2f
            glyph.setBounds(
                (centerX - half).roundToInt(),
                (centerY - half).roundToInt(),
                (centerX + half).roundToInt(),
                (centerY + half).roundToInt(),
            )
            glyph.draw(canvas)
        }

        if (expanded) {
            // Focused and active labels use the strong face and the others use the idle face;
            // labels share the glyph's colour and appear only while expanded.
            val strong = focused || active
            textPaint.typeface = if (strong) typeStrong else typeIdle
            textPaint.color = glyphColor
            textPaint.textSize = sp(LABEL_SP)
            canvas.drawText(item.label, dp(LABEL_X_DP), centerY - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
        }
    }

    // --- events (UIManager + getSurfaceId()) -------------------------------

    private fun emitRoute(eventName: String, route: String) {
        // The view is assumed to live in a ReactContext. When no dispatcher is found for this
        // view's tag, the event is dropped.
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            RouteEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, route),
        )
    }

    private fun emitExpanded(value: Boolean) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(
            ExpandedEvent(UIManagerHelper.getSurfaceId(reactContext), id, value),
        )
    }

    /**
     * One class carries both route events; the name passed in becomes the event name, and the
     * payload is the route.
     */
    private class RouteEvent(
        surfaceId: Int,
        viewTag: Int,
        private val name: String,
        private val route: String,
    ) : Event<RouteEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = name
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putString("route", route)
        }
        /**
         * Coalescing is off, so every key press and every expand flip reaches JS as its own event.
         */
        override fun canCoalesce(): Boolean = false
    }

    private class ExpandedEvent(
        surfaceId: Int,
        viewTag: Int,
        private val value: Boolean,
    ) : Event<ExpandedEvent>(surfaceId, viewTag) {
        override fun getEventName(): String = EVENT_EXPANDED
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putBoolean("expanded", value)
        }
        override fun canCoalesce(): Boolean = false
    }

    // --- pixel helpers -----------------------------------------------------

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Rounded pixel form used for measure specs and child bounds, which need whole pixels.
     */
    private fun dpI(value: Float): Int = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Text sizes use scaledDensity, so labels follow the user's font-size setting while the
     * geometry follows density only.
     */
    private fun sp(value: Float): Float = value * resources.displayMetrics.scaledDensity

    private inner class FocusNode(context: Context, val index: Int) :
        View(context) {
        /**
         * Each row is an invisible focus target; all of its drawing is done by the rail's onDraw.
         */
        init {
            // Reachable by D-pad only.
            isFocusable = true; isFocusableInTouchMode = false
            setOnFocusChangeListener { _, foc ->
                sawCenterDown = false; sawRightDown = false
                // An else branch like this keeps a late loss on the old row from wiping the index
                // the new row has just set.
                if (foc) intendedIndex = index
                // Losing focus clears the intent only if it still points at this row.
                else if (intendedIndex == index) intendedIndex = -1
                scheduleFocusCommit()
            }
            setOnKeyListener { _, keyCode, event ->
                when (keyCode) {
                    // Returning true consumes the key. UP on the first row and DOWN on the last
                    // are swallowed so focus can't leave the column that way. Other rows return
                    // false and let focus search move to the neighbouring row.
                    KeyEvent.KEYCODE_DPAD_UP -> index == 0
                    KeyEvent.KEYCODE_DPAD_DOWN -> index == nodes.lastIndex
                    // LEFT is swallowed; RIGHT asks JS for the content pane on key-up.
                    KeyEvent.KEYCODE_DPAD_LEFT -> true
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        when (event.action) {
                            // Key-down only arms the flag; the event is sent on the matching
                            // key-up, so a press that began before this row had focus sends
                            // nothing.
                            KeyEvent.ACTION_DOWN -> { sawRightDown = true; true }
                            KeyEvent.ACTION_UP -> {
                                if (sawRightDown) {
                                    sawRightDown = false
                                    items.getOrNull(index)?.let { emitRoute(EVENT_REQUEST_CONTENT, it.route) }
                                }
                                true
                            }
                            else -> true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Center and Enter share one flag and emit onItemSelect with this row's
                        // route on key-up; key repeats and other actions are consumed without
                        // effect.
                        when (event.action) {
                            KeyEvent.ACTION_DOWN -> { sawCenterDown = true; true }
                            KeyEvent.ACTION_UP -> {
                                if (sawCenterDown) {
                                    sawCenterDown = false
                                    items.getOrNull(index)?.let { emitRoute(EVENT_SELECT, it.route) }
                                }
                                true
                            }
                            else -> true
                        }
                    }
                    else -> false
                }
            }
        }
    }
}
