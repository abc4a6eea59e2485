/*
 * Provides shared rail helpers (line height, Glide models with a WebP Accept header, the crest
 * plate) and a horizontal crest rail built on a RecyclerView. The adapter reads the rail's items
 * list directly, and setItems replaces that list through a DiffUtil pass while trying to keep
 * focus on the same card by id. Focus requests only set focusPending; drainPendingFocus later
 * focuses a mounted card or scrolls the target in, and attach and layout listeners retry. A posted
 * measureAndLayout runnable redoes layout, and cards send focus, select and exit events through
 * the React event dispatcher.
 */
package com.calvilio

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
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
import kotlin.math.roundToInt

/**
 * Glide loads every crest for this fixed pixel target, whatever the plate's size.
 */
private const val RAIL_CREST_ART_PX = 92
private const val RAIL_WEBP_ACCEPT = "image/webp,image/*;q=0.8"

internal val RAIL_SURFACE_RAISED_COLOR = Color.parseColor("#1E1E22")
internal val RAIL_OUTLINE_COLOR = Color.argb(36, 255, 255, 255)
/**
 * Also fills LiveDotView and colours the status text of a live match.
 */
internal val RAIL_LIVE_COLOR = Color.parseColor("#E8484A")

/** Applies an exact line height in pixels. */
internal fun TextView.applyLineHeight(px: Int) {
    // Zero or negative keeps the TextView's current spacing.
    if (px <= 0) return
    // Extra spacing is the difference between the wanted height and the font's natural line height.
    val natural = paint.getFontMetricsInt(null)
    // E.g. px 18 with a natural height of 15 adds 3 px; a natural height of 20 gives -2 and
    // tightens the lines.
    setLineSpacing((px - natural).toFloat(), 1f)
}

/** Builds a Glide model, adding the Accept: image/webp header for resized WebP URLs. */
internal fun railGlideModel(uri: String?): Any? {
    // Null or empty yields null, which RivoRailCrestView.bind treats as a clear.
    if (uri.isNullOrEmpty()) return null
    // Only URLs containing "/img?u=" get the header; any other string goes to Glide unchanged.
    return if (uri.contains("/img?u=")) {
        GlideUrl(uri, LazyHeaders.Builder().addHeader("Accept", RAIL_WEBP_ACCEPT).build())
    } else uri
}

/**
 * Crest plate: the crest image on the raised surface with a hairline edge, round or lightly
 * rounded. `bind(null)` clears a recycled plate.
 */
internal class RivoRailCrestView(context: Context, sizePx: Int, rounded: Boolean) : FrameLayout(context) {
    /**
     * E.g. a 40 dp plate at density 2 is 80 px, giving a 60 px image; the integer division
     * truncates.
     */
    private val image = ImageView(context).apply {
        // The crest takes three quarters of the plate, centred.
        layoutParams = LayoutParams(sizePx * 3 / 4, sizePx * 3 / 4, Gravity.CENTER)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    init {
        background = GradientDrawable().apply {
            // Round plates are ovals. The 14% corner radius shapes the rectangle, e.g. 11.2 px on
            // an 80 px plate.
            shape = if (rounded) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
            cornerRadius = sizePx * 0.14f
            setColor(RAIL_SURFACE_RAISED_COLOR)
            // The stroke is 1 px and is not scaled by density.
            setStroke(1, RAIL_OUTLINE_COLOR)
        }
        addView(image)
    }

    fun bind(url: String?) {
        val model = railGlideModel(url)
        if (model == null) {
            // Clearing first cancels any load an earlier bind started for this ImageView, so a
            // recycled plate shows nothing rather than an old crest.
            Glide.with(image).clear(image)
            image.setImageDrawable(null)
            return
        }
        // RESOURCE caches the decoded, resized result on disk, not the source bytes.
        Glide.with(image)
            .load(model)
            .override(RAIL_CREST_ART_PX, RAIL_CREST_ART_PX)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(image)
    }
}

/**
 * Horizontal rail of crest cards: leagues and teams (crest, name, count, followed star) and
 * matches (two crests, score or kickoff, status with a live dot). D-pad focus stays inside the
 * cards; focus, select and up/down exits are reported to JS. Row sets are gated by version.
 */
class RivoCrestRailView(context: Context) : FrameLayout(context) {
    /**
     * One card's data. Kind "match" picks the match card; any other kind gets an entity card,
     * whose plate is round when isRounded is true. Kind plus id is the card's identity for diffing
     * and stable ids, and all fields count in the data-class equality setItems uses.
     */
    data class CrestItem(
        val id: String,
        val kind: String,
        val title: String,
        val subtitle: String?,
        val crestUrl: String?,
        val crest2Url: String?,
        val meta: String?,
        val score: String?,
        val kickoff: String?,
        val status: String?,
        val isLive: Boolean,
        val isFollowed: Boolean,
        val isRounded: Boolean,
        val avatarTint: Int?,
        val matchCount: Int?,
    )

    /**
     * Shared with CrestAdapter, which indexes it directly. It changes only in setItems, and each
     * change is followed by the diff dispatch.
     */
    private val items = mutableListOf<CrestItem>()
    /**
     * Starts at Int.MIN_VALUE, so any first version except that value is accepted.
     */
    private var rowsVersion = Int.MIN_VALUE
    private var covered = false
    /**
     * True while a focus request is waiting for a card to be mounted and take focus.
     */
    private var focusPending = false
    /**
     * Card id for the pending request. An id missing from items makes the request fall back to
     * lastFocusedIndex.
     */
    private var pendingTargetId: String? = null
    /**
     * Index of the last card that gained focus. It is clamped at every use because items may have
     * shrunk since.
     */
    private var lastFocusedIndex = 0
    private var preferredFocusConsumed = false
    private var lastFocusNonce = 0
    /**
     * Each flag records a press seen on a card of this rail, so only the matching release acts.
     * All three reset whenever a card gains focus.
     */
    private var sawSelectDown = false
    private var sawUpDown = false
    private var sawDownDown = false
    /**
     * 0 means the card band uses the view's full height.
     */
    private var bandHeightDp = 0
    private var tileWidthDp = DEFAULT_TILE_W_DP
    private var contentInsetPx = 0

    private val railLayoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
        // As in the media rail, a focus move brings the card's left edge to the start padding.
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView,
            child: View,
            rect: Rect,
            immediate: Boolean,
            focusedChildVisible: Boolean,
        ): Boolean {
            // E.g. a card whose left edge is at 300 px with 48 px padding scrolls 252 px. A card
            // already aligned returns false and nothing scrolls.
            val dx = getDecoratedLeft(child) - parent.paddingLeft
            if (dx == 0) return false
            if (immediate) parent.scrollBy(dx, 0) else parent.smoothScrollBy(dx, 0)
            return true
        }
    }
    private val crestAdapter = CrestAdapter()
    private val recyclerView = RecyclerView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutManager = railLayoutManager
        // The list itself never takes focus; its descendants are tried first, so focus lands on
        // cards.
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // RecyclerView's own focus restoration is off; setItems and drainPendingFocus decide where
        // focus goes.
        setPreserveFocusAfterLayout(false)
        // With no item animator, diff updates apply at once.
        itemAnimator = null
        setHasFixedSize(true)
        // The padding area is still drawn, so cards scroll through the start inset and the end
        // padding.
        clipToPadding = false
        setPadding(0, dp(VERTICAL_PAD_DP), dp(END_PAD_DP), dp(VERTICAL_PAD_DP))
    }

    /**
     * Receives this view and a lambda that reads covered; it is attached and detached with the
     * window below.
     */
    private val focusWatchdog = RivoFocusWatchdog(this, { covered })

    init {
        recyclerView.adapter = crestAdapter
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // A newly attached card may be the one a pending request scrolled into view.
            override fun onChildViewAttachedToWindow(view: View) {
                if (focusPending) drainPendingFocus()
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (focusPending) drainPendingFocus()
        }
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

    private var lastLaidOutWidth = -1
    private var lastLaidOutHeight = -1
    /**
     * Measures and lays this view out at its current bounds outside the normal pass, and records
     * that size for requestLayout. It is skipped while either side is 0. Every caller removes
     * earlier callbacks first, so at most one is queued.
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

    /** Returns false when [version] matches the last accepted version. */
    fun acceptRowsVersion(version: Int): Boolean {
        // E.g. 4 then 4 returns false; 5 then returns true and becomes the new version.
        if (version == rowsVersion) return false
        rowsVersion = version
        return true
    }

    fun setItems(newItems: List<CrestItem>) {
        // Compares items by data-class equality, so an identical list does nothing, not even a
        // focus retry.
        if (newItems == items) return
        // Read before the adapter changes, while the focused view still shows its old item.
        val focusedId = focusedItemId()
        val oldItems = items.toList()
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            // Same kind and same id means the same card, matching the key used by getItemId.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition].kind == newItems[newItemPosition].kind &&
                    oldItems[oldItemPosition].id == newItems[newItemPosition].id
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition] == newItems[newItemPosition]
        }, false)
        // The list is replaced before dispatch, so adapter callbacks during the update read the
        // new items.
        items.clear()
        items.addAll(newItems)
        result.dispatchUpdatesTo(crestAdapter)
        // With an empty list nothing can take focus, so any pending request is dropped.
        if (items.isEmpty()) {
            lastFocusedIndex = 0
            focusPending = false
            return
        }
        val recoveredIndex = focusedId?.let { id -> items.indexOfFirst { it.id == id } } ?: -1
        // E.g. focused id "b" now at index 3 gives 3. With nothing focused, an old index of 7 with
        // 5 items clamps to 4.
        lastFocusedIndex = if (recoveredIndex >= 0) recoveredIndex else lastFocusedIndex.coerceIn(0, items.lastIndex)
        // The focused card is gone: focus moves to the card now at the clamped index.
        if (focusedId != null && recoveredIndex < 0) focusPending = true
        // Acts only if a request is pending.
        drainPendingFocus()
        // While the rail holds focus, no manual layout is posted.
        if (!recyclerView.hasFocus()) {
            removeCallbacks(measureAndLayout)
            post(measureAndLayout)
        }
    }

    fun setContentInset(valueDp: Int) {
        // Negative values count as 0; e.g. 24 dp at density 2 is 48 px.
        val insetPx = dp(valueDp.coerceAtLeast(0))
        if (contentInsetPx == insetPx) return
        contentInsetPx = insetPx
        // Only the start padding takes the inset; vertical and end padding are reapplied
        // unchanged.
        recyclerView.setPadding(insetPx, dp(VERTICAL_PAD_DP), dp(END_PAD_DP), dp(VERTICAL_PAD_DP))
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    fun setBandHeight(valueDp: Int) {
        val heightDp = valueDp.coerceAtLeast(0)
        if (bandHeightDp == heightDp) return
        bandHeightDp = heightDp
        // Marked for layout, so the pass re-measures although the size is unchanged.
        forceLayout()
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    /** Card width in dp; 0 or less keeps the default width. */
    fun setTileWidth(valueDp: Int) {
        // E.g. 0 or -5 resets the width to 212 dp, while 180 sets 180.
        val widthDp = if (valueDp > 0) valueDp else DEFAULT_TILE_W_DP
        if (tileWidthDp == widthDp) return
        tileWidthDp = widthDp
        // Rebinds every card so that onBindViewHolder applies the new width.
        crestAdapter.notifyItemRangeChanged(0, items.size)
    }

    /** Host-requested initial focus, honoured once. */
    fun requestPreferredFocus() {
        // Marked consumed even when covered, so a request made while covered is not retried later.
        if (preferredFocusConsumed) return
        preferredFocusConsumed = true
        if (covered) return
        focusPending = true
        drainPendingFocus()
    }

    /** Each new non-zero nonce focuses [targetId], falling back to the last focused card. */
    fun setFocusNonce(value: Int, targetId: String?) {
        // 0 and a repeat of the last nonce do nothing; e.g. the sequence 3, 3, 4 requests focus
        // twice.
        if (value == 0 || value == lastFocusNonce) return
        lastFocusNonce = value
        // Runs on a later message, so it checks covered as it stands by then.
        post {
            if (covered) return@post
            pendingTargetId = targetId
            focusPending = true
            drainPendingFocus()
        }
    }

    /** While covered, pending focus requests are dropped. */
    fun setCovered(value: Boolean) {
        if (covered == value) return
        covered = value
        // Uncovering does not restore requests dropped here.
        if (value) {
            focusPending = false
            pendingTargetId = null
        }
    }

    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        // While covered the rail offers no focusables, so focus search cannot enter it.
        if (covered) return
        // Focus entering from outside lands on the last focused card when it is mounted.
        if (!hasFocus() && items.isNotEmpty()) {
            // Only a mounted, attached, focusable card is offered. Otherwise the default search
            // over mounted cards applies.
            val target = recyclerView.findViewHolderForAdapterPosition(lastFocusedIndex.coerceIn(0, items.lastIndex))?.itemView
            if (target != null && target.isAttachedToWindow && target.isFocusable) {
                views.add(target)
                return
            }
        }
        super.addFocusables(views, direction, focusableMode)
    }

    private fun focusedItemId(): String? {
        // Maps the focused descendant to its card and then to an adapter position. Returns null
        // when focus is outside the rail or the card has no position.
        val position = findFocus()?.let(railLayoutManager::findContainingItemView)
            ?.let(recyclerView::getChildAdapterPosition)
            ?: return null
        return items.getOrNull(position)?.id
    }

    private fun drainPendingFocus() {
        // Checked before posting and again inside the post, since covered, focusPending or items
        // may change before it runs.
        if (covered || !focusPending || items.isEmpty()) return
        post {
            if (covered || !focusPending || items.isEmpty()) return@post
            // E.g. target "x" at index 5 gives 5. A null or unknown id falls back to the clamped
            // last index.
            val targetIndex = pendingTargetId?.let { id -> items.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
                ?: lastFocusedIndex.coerceIn(0, items.lastIndex)
            val holder = recyclerView.findViewHolderForAdapterPosition(targetIndex)
            // Success clears the request.
            if (holder != null && holder.itemView.requestFocus()) {
                focusPending = false
                pendingTargetId = null
            } else if (holder == null) {
                // Not mounted yet: scroll it in; the attach and layout listeners finish the focus.
                // The layout manager measures the offset from the start padding, which is the
                // inset. The pass lays the scroll out.
                railLayoutManager.scrollToPositionWithOffset(targetIndex, 0)
                removeCallbacks(measureAndLayout)
                post(measureAndLayout)
            } else {
                // A mounted card that refuses focus ends the request by clearing focusPending,
                // with no retry.
                focusPending = false
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        if (w <= 0 || h <= 0) return
        // E.g. bandHeightDp 100 at density 2 is 200 px, which gives a 150 px band when h is 150. A
        // bandHeightDp of 0 uses h.
        val bandedHeight = if (bandHeightDp > 0) minOf(dp(bandHeightDp), h) else h
        recyclerView.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(bandedHeight, MeasureSpec.EXACTLY),
        )
        // The list sits at the top, and any height below the band holds no child.
        recyclerView.layout(0, 0, w, bandedHeight)
    }

    /**
     * Posts a manual pass only when the size differs from the last one measureAndLayout handled,
     * e.g. after a change from 0×0 to 1920×200.
     */
    override fun requestLayout() {
        super.requestLayout()
        if (width != lastLaidOutWidth || height != lastLaidOutHeight) {
            removeCallbacks(measureAndLayout)
            post(measureAndLayout)
        }
    }

    private fun emitEmptyEvent(eventName: String) {
        // Requires the view to have been created with a ReactContext. If there is no dispatcher
        // for the tag, the event is dropped.
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(RailEmptyEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName))
    }

    private fun emitCardEvent(eventName: String, cardId: String, index: Int) {
        val reactContext = context as ReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(CardEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, cardId, index))
    }

    // ---- cards ----

    private abstract class CrestViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * bind fills a card from an item; applyFocus sets the colours for the focused or normal
         * state.
         */
        abstract fun bind(item: CrestItem)
        abstract fun applyFocus(focused: Boolean)
    }

    private fun cardRoot(): LinearLayout = LinearLayout(context).apply {
        // Height and trailing gap are fixed, while width is reapplied on each bind from
        // tileWidthDp.
        layoutParams = RecyclerView.LayoutParams(dp(tileWidthDp), dp(TILE_H_DP)).apply { marginEnd = dp(TILE_GAP_DP) }
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(8))
        isFocusable = true
        // Focusable by d-pad only, not in touch mode.
        isFocusableInTouchMode = false
    }

    private fun text(sizeSp: Float, bold: Boolean, lineHeightDp: Int) = TextView(context).apply {
        // Single line, ellipsized at the end, with a line height given in dp and converted to px.
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        textSize = sizeSp
        typeface = RivoFonts.body(context, bold)
        applyLineHeight(dp(lineHeightDp))
    }

    /** League or team card: crest, title, subtitle or meta, match count and a followed star. */
    private fun createEntityHolder(rounded: Boolean): CrestViewHolder {
        val root = cardRoot().apply { orientation = LinearLayout.HORIZONTAL }
        val crest = RivoRailCrestView(context, dp(CREST_DP), rounded).apply {
            layoutParams = LinearLayout.LayoutParams(dp(CREST_DP), dp(CREST_DP))
        }
        val title = text(TITLE_SP, true, TITLE_LINE_DP)
        val subtitle = text(CAPTION_SP, false, CAPTION_LINE_DP)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
                marginEnd = dp(6)
            }
            addView(title)
            addView(subtitle)
        }
        val star = RailStarView(context, dp(STAR_DP)).apply {
            layoutParams = LinearLayout.LayoutParams(dp(STAR_DP), dp(STAR_DP)).apply { marginEnd = dp(6) }
        }
        val count = text(CAPTION_SP, true, CAPTION_LINE_DP).apply { typeface = RivoFonts.mono(context, true) }
        root.addView(crest)
        root.addView(column)
        root.addView(star)
        root.addView(count)
        return object : CrestViewHolder(root) {
            override fun bind(item: CrestItem) {
                // A null url clears the plate's image, and a null avatarTint clears the tint list,
                // so a recycled plate keeps neither.
                crest.bind(item.crestUrl)
                // A tint from JS colours the plate behind the crest.
                crest.backgroundTintList = item.avatarTint?.let { ColorStateList.valueOf(it) }
                title.text = item.title
                // The subtitle falls back to meta and is hidden when both are null or empty.
                val second = item.subtitle ?: item.meta
                subtitle.text = second.orEmpty()
                subtitle.visibility = if (second.isNullOrEmpty()) View.GONE else View.VISIBLE
                star.visibility = if (item.isFollowed) View.VISIBLE else View.GONE
                // A count of 0 shows "0"; only null hides the count.
                count.text = item.matchCount?.toString().orEmpty()
                count.visibility = if (item.matchCount == null) View.GONE else View.VISIBLE
            }

            override fun applyFocus(focused: Boolean) {
                // Focus swaps the card fill to the ring colour and turns all text and the star to
                // the dark ink.
                root.background = roundedFill(if (focused) FOCUS_RING_COLOR else SURFACE_COLOR, CARD_RADIUS_DP)
                title.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
                subtitle.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
                count.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
                star.tint = if (focused) FOCUS_INK_COLOR else GOLD_COLOR
            }
        }
    }

    /** Match card: home crest, score or kickoff, away crest; title and status below. */
    private fun createMatchHolder(): CrestViewHolder {
        val root = cardRoot().apply { orientation = LinearLayout.VERTICAL }
        val home = RivoRailCrestView(context, dp(MATCH_CREST_DP), true).apply {
            layoutParams = LinearLayout.LayoutParams(dp(MATCH_CREST_DP), dp(MATCH_CREST_DP))
        }
        val away = RivoRailCrestView(context, dp(MATCH_CREST_DP), true).apply {
            layoutParams = LinearLayout.LayoutParams(dp(MATCH_CREST_DP), dp(MATCH_CREST_DP))
        }
        val score = text(SCORE_SP, true, SCORE_LINE_DP).apply {
            typeface = RivoFonts.mono(context, true)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        val top = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(home)
            addView(score)
            addView(away)
        }
        val title = text(CAPTION_SP, true, CAPTION_LINE_DP).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        }
        val dot = LiveDotView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(LIVE_DOT_DP), dp(LIVE_DOT_DP)).apply { marginEnd = dp(4) }
        }
        val status = text(CAPTION_SP, false, CAPTION_LINE_DP).apply { typeface = RivoFonts.mono(context) }
        val statusLine = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(dot)
            addView(status)
        }
        root.addView(top)
        root.addView(title)
        root.addView(statusLine)
        return object : CrestViewHolder(root) {
            // Saved by bind so applyFocus can keep a live status in the live colour.
            private var live = false

            override fun bind(item: CrestItem) {
                home.bind(item.crestUrl)
                away.bind(item.crest2Url)
                // The score takes priority over the kickoff; if both are null the centre is blank.
                score.text = (item.score ?: item.kickoff).orEmpty()
                title.text = item.title
                live = item.isLive
                dot.visibility = if (live) View.VISIBLE else View.GONE
                val statusText = item.status ?: item.meta
                status.text = statusText.orEmpty()
                // Shown when the match is live even without status text, so the dot still appears.
                statusLine.visibility = if (live || !statusText.isNullOrEmpty()) View.VISIBLE else View.GONE
            }

            override fun applyFocus(focused: Boolean) {
                root.background = roundedFill(if (focused) FOCUS_RING_COLOR else SURFACE_COLOR, CARD_RADIUS_DP)
                score.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
                title.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
                // A live status keeps its colour on the focus plate.
                status.setTextColor(if (live) RAIL_LIVE_COLOR else if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
            }
        }
    }

    private fun wireCard(holder: CrestViewHolder) {
        val root = holder.itemView
        // Focus gain resets the press flags, stores the index and emits onCardFocus. A position of
        // NO_POSITION or one outside items, e.g. during an update, skips the index and event.
        root.setOnFocusChangeListener { _, focused ->
            holder.applyFocus(focused)
            if (focused) {
                sawSelectDown = false
                sawUpDown = false
                sawDownDown = false
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION && position in items.indices) {
                    lastFocusedIndex = position
                    emitCardEvent(EVENT_CARD_FOCUS, items[position].id, position)
                }
            }
        }
        // As in the media rail: select, up and down are consumed on both actions and act on the
        // release that follows a press seen here; left and right use the normal focus search.
        root.setOnKeyListener { _, keyCode, event ->
            val down = event.action == KeyEvent.ACTION_DOWN
            val up = event.action == KeyEvent.ACTION_UP
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (down) sawSelectDown = true
                    // E.g. a press and release on card A emits onCardSelect with A's id and its
                    // current index. A release whose press was not seen here is consumed without
                    // an event.
                    if (up && sawSelectDown) {
                        sawSelectDown = false
                        val position = holder.bindingAdapterPosition
                        if (position != RecyclerView.NO_POSITION && position in items.indices) {
                            emitCardEvent(EVENT_CARD_SELECT, items[position].id, position)
                        }
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (down) sawUpDown = true
                    if (up && sawUpDown) {
                        sawUpDown = false
                        // Exit events carry an empty payload.
                        emitEmptyEvent(EVENT_EXIT_UP)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (down) sawDownDown = true
                    if (up && sawDownDown) {
                        sawDownDown = false
                        emitEmptyEvent(EVENT_EXIT_DOWN)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * E.g. 212 dp at density 2.625 is 556.5, which rounds to 557 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private inner class CrestAdapter : RecyclerView.Adapter<CrestViewHolder>() {
        init {
            // Stable ids let RecyclerView match views to items across updates.
            setHasStableIds(true)
        }

        // Keyed by kind and id, the same pair the diff uses for identity.
        override fun getItemId(position: Int) = rivoStableId("${items[position].kind}:${items[position].id}")

        override fun getItemCount() = items.size

        // E.g. a "match" item gets VIEW_MATCH even when isRounded is set, while a team with
        // isRounded gets VIEW_ROUND.
        override fun getItemViewType(position: Int) = when {
            items[position].kind == KIND_MATCH -> VIEW_MATCH
            items[position].isRounded -> VIEW_ROUND
            else -> VIEW_PLATE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrestViewHolder {
            val holder = if (viewType == VIEW_MATCH) createMatchHolder() else createEntityHolder(viewType == VIEW_ROUND)
            // Listeners are attached once per created holder and read the holder's current
            // position when they fire.
            wireCard(holder)
            return holder
        }

        override fun onBindViewHolder(holder: CrestViewHolder, position: Int) {
            // Applied on every bind so that a width change reaches recycled cards.
            holder.itemView.layoutParams.width = dp(tileWidthDp)
            holder.bind(items[position])
            // Styled from the view's actual focus, so a recycled card does not keep another card's
            // focus look.
            holder.applyFocus(holder.itemView.isFocused)
        }
    }

    private class RailEmptyEvent(
        surfaceId: Int,
        viewTag: Int,
        private val eventName: String,
    ) : Event<RailEmptyEvent>(surfaceId, viewTag) {
        override fun getEventName() = eventName
        override fun getEventData(): WritableMap = Arguments.createMap()
        /**
         * Every exit event is delivered.
         */
        override fun canCoalesce() = false
    }

    private class CardEvent(
        surfaceId: Int,
        viewTag: Int,
        private val eventName: String,
        private val cardId: String,
        private val index: Int,
    ) : Event<CardEvent>(surfaceId, viewTag) {
        override fun getEventName() = eventName
        /**
         * The dispatcher may merge focus events so that JS sees the latest one; selections are
         * never merged.
         */
        override fun canCoalesce() = eventName == EVENT_CARD_FOCUS
        override fun getEventData(): WritableMap = Arguments.createMap().apply {
            putString("id", cardId)
            putInt("index", index)
        }
    }

    companion object {
        /**
         * Event names sent to JS; card events carry the card id and index.
         */
        const val EVENT_CARD_FOCUS = "onCardFocus"
        const val EVENT_CARD_SELECT = "onCardSelect"
        const val EVENT_EXIT_UP = "onExitUp"
        const val EVENT_EXIT_DOWN = "onExitDown"

        private const val KIND_MATCH = "match"
        /**
         * View types for the adapter's three card layouts.
         */
        private const val VIEW_PLATE = 1
        private const val VIEW_ROUND = 2
        private const val VIEW_MATCH = 3

        /**
         * Sizes are in dp and converted with dp() where used; text sizes are in sp.
         */
        private const val DEFAULT_TILE_W_DP = 212
        private const val TILE_H_DP = 84
        private const val TILE_GAP_DP = 12
        private const val END_PAD_DP = 48
        private const val VERTICAL_PAD_DP = 4
        private const val CARD_RADIUS_DP = 10f
        private const val CREST_DP = 40
        private const val MATCH_CREST_DP = 28
        private const val STAR_DP = 11
        private const val LIVE_DOT_DP = 6
        private const val TITLE_SP = 13f
        private const val CAPTION_SP = 12f
        private const val SCORE_SP = 16f
        private const val TITLE_LINE_DP = 18
        private const val CAPTION_LINE_DP = 16
        private const val SCORE_LINE_DP = 20

        /**
         * Card colours for the focused and normal states.
         */
        private val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
        private val FOCUS_INK_COLOR = Color.parseColor("#111113")
        private val TEXT_PRIMARY_COLOR = Color.parseColor("#F5F5F7")
        private val TEXT_SECONDARY_COLOR = Color.parseColor("#9A9AA2")
        private val SURFACE_COLOR = Color.parseColor("#131316")
        private val GOLD_COLOR = Color.parseColor("#E8B44A")
    }
}
