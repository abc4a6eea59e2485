/*
 * Shows a horizontal RecyclerView of media cards inside a React Native view and keeps D-pad focus
 * among those cards. setItems diffs incoming items into the shared `items` list. The adapter
 * builds one card layout per kind, and wireCard attaches focus and key listeners that record
 * lastFocusedIndex and dispatch focus, select and up/down exit events to JS. Focus requests from
 * setItems, requestPreferredFocus and setFocusNonce set focusPending and run through
 * drainPendingFocus and focusCell, and `covered` stops them. Layout runs through posted
 * measureAndLayout passes, and artwork loads through Glide with a scroll preloader.
 */
package com.calvilio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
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
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Horizontal media rail (poster / landscape / channel / person / entity / logo cards)
 * that keeps D-pad focus inside its cards and reports focus, select and exit keys to JS.
 */
class RivoMediaRailView(context: Context) : FrameLayout(context) {
  /**
   * Card data from JS. `kind` picks the card layout and, with `id`, forms the identity that the
   * diff and stable ids use. `live` replaces any badge with "TV", `marked` shows the entity star,
   * and `round` gives the entity crest a circular plate. Equality is the data-class one over every
   * field, so any changed field counts as a content change.
   */
  data class MediaItem(
    val id: String,
    val kind: String,
    val title: String,
    val imageUrl: String?,
    val subtitle: String?,
    val overlayLeft: String?,
    val overlayRight: String?,
    val badge: String?,
    val live: Boolean,
    val rating: Double?,
    val progressPercent: Double?,
    val marked: Boolean = false,
    val round: Boolean = false,
  )

  /**
   * Backing list for the adapter, replaced wholesale by setItems. Index lookups elsewhere clamp or
   * range-check against it, because a posted focus task can run after the list has shrunk.
   */
  private val items = mutableListOf<MediaItem>()
  /**
   * While true, addFocusables offers nothing, and drainPendingFocus, focusCell and the posted
   * setFocusNonce task all return early.
   */
  private var covered = false
  /**
   * Set when a card should take focus but has not yet. The child-attach and layout-change
   * listeners keep calling drainPendingFocus while it stays set, and focusCell clears it on
   * success or when it gives up.
   */
  private var focusPending = false
  /**
   * Counts refused requestFocus calls on a mounted card; focusCell stops after FOCUS_RETRY_FRAMES
   * (6) of them.
   */
  private var focusRetries = 0
  /**
   * Adapter position of the card that last gained focus, written in wireCard. Focus returns here
   * on re-entry, on nonce requests and after a diff removes the focused item.
   */
  private var lastFocusedIndex = 0
  /**
   * Makes requestPreferredFocus act at most once per view instance.
   */
  private var preferredFocusConsumed = false
  /**
   * Last accepted nonce, so sending the same value again does nothing.
   */
  private var lastFocusNonce = 0
  // A key UP only acts after its DOWN was seen on the same card; focus gain clears all three,
  // so a press that started on another card does not fire here.
  private var sawSelectDown = false
  private var sawUpDown = false
  private var sawDownDown = false
  /**
   * Overrides only the focus-scroll hook; everything else is a plain horizontal
   * LinearLayoutManager.
   */
  private val railLayoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
    // Focus moves scroll the focused card to the start padding instead of the minimal scroll.
    override fun requestChildRectangleOnScreen(
      parent: RecyclerView,
      child: View,
      rect: Rect,
      immediate: Boolean,
      focusedChildVisible: Boolean,
    ): Boolean {
      // Distance from the card's decorated left edge to the start padding. For example, a card at
      // 300 px with 40 px padding gives dx = 260, which scrolls the card left until it sits at the
      // padding.
      val dx = getDecoratedLeft(child) - parent.paddingLeft
      // The card is already aligned, so returning false tells the caller that no scroll happened.
      if (dx == 0) return false
      // Jumps for immediate requests and animates otherwise; returning true reports the request as
      // handled.
      if (immediate) parent.scrollBy(dx, 0) else parent.smoothScrollBy(dx, 0)
      return true
    }
  }
  private val recyclerView = RecyclerView(context).apply {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    layoutManager = railLayoutManager
    // The RecyclerView itself never takes focus, and FOCUS_AFTER_DESCENDANTS lets a card take it
    // instead.
    isFocusable = false
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    // Focus re-entry is handled by drainPendingFocus, not by the RecyclerView.
    setPreserveFocusAfterLayout(false)
    // With no item animator, diff updates take effect in the next layout without animated moves or
    // fades.
    itemAnimator = null
    // Declares that adapter changes do not resize the RecyclerView; its size comes from onLayout.
    setHasFixedSize(true)
    setItemViewCacheSize(12)
    clipChildren = true
    // Cards can draw into the padding region as they scroll. Start padding stays 0 until
    // setContentInset changes it, and END_PAD_DP leaves room after the last card.
    clipToPadding = false
    setPadding(0, dp(VERTICAL_PAD_DP), dp(END_PAD_DP), dp(VERTICAL_PAD_DP))
  }

  // Created once; the watchdog reads `covered` to know when the rail is parked.
  private val focusWatchdog = RivoFocusWatchdog(this, { covered })

  /**
   * The watchdog's lifetime follows window attachment: it attaches after super here and detaches
   * before super on detach.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    focusWatchdog.attach()
  }

  override fun onDetachedFromWindow() {
    focusWatchdog.detach()
    super.onDetachedFromWindow()
  }

  private val mediaAdapter = MediaAdapter()
  /**
   * One cross-fade shared by every image load. With cross-fade enabled, the previous drawable
   * fades out while the new one fades in over IMAGE_FADE_MS (160 ms).
   */
  private val fade = DrawableTransitionOptions.withCrossFade(
    DrawableCrossFadeFactory.Builder(IMAGE_FADE_MS).setCrossFadeEnabled(true).build(),
  )

  // Static resources -- resolved once per host, never per bind.
  private val fontBody = RivoFonts.body(context)
  private val fontBodyBold = RivoFonts.body(context, true)
  private val fontMonoBold = RivoFonts.mono(context, true)
  /**
   * Weight 600 needs the API 28 Typeface.create(family, weight, italic) overload, so older devices
   * use the bold body font instead.
   */
  private val fontBodyMedium =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Typeface.create(fontBody, 600, false)
    } else {
      fontBodyBold
    }

  /**
   * Both listeners act only while focusPending is set. Card attachment and rail relayouts are
   * therefore the points where a deferred focus request (for example, one waiting for a
   * scrolled-in card) is retried.
   */
  init {
    setClipChildren(false)
    recyclerView.adapter = mediaAdapter
    installPreloader()
    recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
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

  // Posted to run an explicit measure + layout pass at the view's current size.
  private val measureAndLayout = Runnable {
    // Skipped until the view has a nonzero size. The size it lays out at is recorded so
    // requestLayout can tell when another pass is needed.
    if (width > 0 && height > 0) {
      measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
      )
      // Lays the view out at its current position and exact size, which runs onLayout and so
      // remeasures and places the RecyclerView.
      layout(left, top, right, bottom)
      lastLaidOutWidth = width
      lastLaidOutHeight = height
    }
  }

  /**
   * -1 never equals a measured size, so the first requestLayout always posts a pass.
   */
  private var lastLaidOutWidth = -1
  private var lastLaidOutHeight = -1

  /**
   * Replaces the list through DiffUtil so unchanged cards keep their views and focus. The focused
   * item's id is read before anything changes. Afterwards, focus stays on that id if the item
   * survived; otherwise it moves to the clamped old index. For example, focus on b in [a, b, c]
   * with new list [a, c]: b is gone, index 1 is kept, and focus moves to c.
   */
  fun setItems(newItems: List<MediaItem>) {
    // Structural list equality, so an identical list from JS changes nothing: no diff, no focus
    // move, no layout pass.
    if (newItems == items) return
    val focusedId = focusedItemId()
    // Snapshot taken because `items` is cleared and refilled before the diff result is dispatched.
    val oldItems = items.toList()
    // The trailing false turns off move detection, so a reorder is reported as removals plus
    // insertions.
    val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
      override fun getOldListSize() = oldItems.size

      override fun getNewListSize() = newItems.size

      override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        // Identity is kind plus id, the same pair stableId builds its key from, so one id under
        // two kinds counts as two items.
        return oldItem.kind == newItem.kind && oldItem.id == newItem.id
      }

      override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldItems[oldItemPosition] == newItems[newItemPosition]

      // Every change carries a non-null payload, so it reaches the three-argument onBindViewHolder
      // and rebinds the existing holder in place.
      override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any = PAYLOAD_REBIND
    }, false)
    // The list is replaced before dispatch so that adapter callbacks triggered by the updates read
    // the new contents.
    items.clear()
    items.addAll(newItems)
    result.dispatchUpdatesTo(mediaAdapter)
    // For an empty list, the index is reset and any pending focus dropped; no layout pass is
    // posted in this case.
    if (items.isEmpty()) {
      lastFocusedIndex = 0
      focusPending = false
      return
    }
    // Position of the previously focused id in the new list, matched on id alone unlike the diff.
    // It is -1 when nothing was focused or the item is gone.
    val recoveredIndex = focusedId?.let { id -> items.indexOfFirst { it.id == id } } ?: -1
    // A surviving item wins; otherwise the old index is clamped. For example, old index 7 with a
    // new list of 4 items gives 3.
    lastFocusedIndex = if (recoveredIndex >= 0) recoveredIndex else lastFocusedIndex.coerceIn(0, items.lastIndex)
    if (focusedId != null && recoveredIndex < 0) {
      // The focused item is gone: move focus to the card now at the clamped index.
      focusPending = true
      drainPendingFocus()
    } else if (focusPending) {
      // Otherwise only a request that was already waiting is retried against the new list.
      drainPendingFocus()
    }
    // Replaces any queued pass with one that runs after this update.
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * Covering drops a pending focus request. Uncovering does not restore it, so focus comes back
   * only through a later request or through addFocusables.
   */
  fun setCovered(value: Boolean) {
    if (covered == value) return
    covered = value
    if (value) focusPending = false
  }

  /**
   * Negative insets clamp to 0. Only the start padding changes; vertical and end padding are
   * reapplied unchanged. An unchanged pixel value after rounding skips the pass.
   */
  fun setContentInset(valueDp: Int) {
    val insetPx = dp(valueDp.coerceAtLeast(0))
    if (contentInsetPx == insetPx) return
    contentInsetPx = insetPx
    recyclerView.setPadding(insetPx, dp(VERTICAL_PAD_DP), dp(END_PAD_DP), dp(VERTICAL_PAD_DP))
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * Band height in dp, clamped at 0. A value of 0 lets the RecyclerView take the full height in
   * onLayout.
   */
  fun setBandHeight(valueDp: Int) {
    val heightDp = valueDp.coerceAtLeast(0)
    if (bandHeightDp == heightDp) return
    bandHeightDp = heightDp
    // Marked for layout, so the pass re-measures although the size is unchanged.
    forceLayout()
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * The flag is set before the covered check, so a call while covered still uses up the one
   * request.
   */
  fun requestPreferredFocus() {
    if (preferredFocusConsumed) return
    preferredFocusConsumed = true
    if (covered) return
    focusPending = true
    // A fresh request, so the refusal count starts over.
    focusRetries = 0
    drainPendingFocus()
  }

  // A nonzero nonce different from the last one asks for focus on the last focused card;
  // zero is the resting state.
  fun setFocusNonce(nonce: Int) {
    // Zero does not reset lastFocusNonce, so the sequence 1, 0, 1 asks for focus only once.
    if (nonce == 0 || nonce == lastFocusNonce) return
    lastFocusNonce = nonce
    focusPending = true
    focusRetries = 0
    // Posted so it runs after the current layout work. It is abandoned if the rail is covered, the
    // list is empty, or focus was already taken by then. A cover drops it, so it cannot fire after
    // uncovering.
    post {
      if (covered) focusPending = false
      if (covered || !focusPending || items.isEmpty()) return@post
      // Calls focusCell directly rather than drainPendingFocus, because this code is already
      // running as a posted task.
      focusCell(lastFocusedIndex.coerceIn(0, items.lastIndex))
    }
  }

  override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
    // A covered rail offers no focusables.
    if (covered) return
    // When focus enters from outside, offer only the last focused card if it is mounted.
    if (!hasFocus() && items.isNotEmpty()) {
      // Clamped because items may have shrunk since the index was recorded.
      val targetIndex = lastFocusedIndex.coerceIn(0, items.lastIndex)
      val target = recyclerView.findViewHolderForAdapterPosition(targetIndex)?.itemView
      // Offering only this view makes focus entering the rail land on the remembered card rather
      // than on whichever card lies nearest in the search direction.
      if (target != null && target.isAttachedToWindow && target.isFocusable) {
        views.add(target)
        return
      }
      // The remembered card is not mounted, so the normal search over mounted cards decides.
      super.addFocusables(views, direction, focusableMode)
      return
    }
    // Focus is already inside the rail (or there are no items), so the normal search applies and
    // left/right moves between neighbouring cards.
    super.addFocusables(views, direction, focusableMode)
  }

  /**
   * Maps the focused descendant to its card and then to an adapter position. The result is null
   * when nothing inside has focus, the focused view is outside any card, or the position is out of
   * range.
   */
  private fun focusedItemId(): String? {
    val position = findFocus()?.let(railLayoutManager::findContainingItemView)
      ?.let(recyclerView::getChildAdapterPosition)
      ?: return null
    return items.getOrNull(position)?.id
  }

  /**
   * Checks before posting so no task is queued when it would do nothing, and checks again inside
   * the task because covered, focusPending or items can change before it runs. Several calls can
   * queue several tasks; once one focuses a card, focusPending is false and the rest return.
   */
  private fun drainPendingFocus() {
    if (covered || !focusPending || items.isEmpty()) return
    // Deferred so it runs after the layout and dispatch passes already queued.
    post {
      if (covered || !focusPending || items.isEmpty()) return@post
      focusCell(lastFocusedIndex.coerceIn(0, items.lastIndex))
    }
  }

  /**
   * For a mounted holder, asks its card for focus directly. For an unmounted one, scrolls it in
   * and leaves focusPending set so the attach or layout listener retries. For example, target 20
   * with cards 0–6 mounted scrolls position 20 to the start padding, and the child-attach callback
   * then drains the request.
   */
  private fun focusCell(index: Int) {
    if (covered || items.isEmpty()) return
    val targetIndex = index.coerceIn(0, items.lastIndex)
    val holder = recyclerView.findViewHolderForAdapterPosition(targetIndex)
    if (holder != null) {
      // requestFocus can be refused by an attached card; retry for a bounded number of posts.
      if (holder.itemView.requestFocus()) {
        focusPending = false
        focusRetries = 0
      } else if (focusRetries < FOCUS_RETRY_FRAMES) {
        focusRetries += 1
        focusPending = true
        // Retries only while the request is still pending; setCovered(true) clears it.
        post { if (focusPending) focusCell(targetIndex) }
      } else {
        // Retries exhausted: give up the pending request.
        focusPending = false
        focusRetries = 0
      }
      return
    }
    // Not mounted yet: scroll it in; the attach/layout listeners finish the focus.
    focusPending = true
    // The layout manager measures the offset from the start padding, so offset 0 lands the card
    // where the focus scroll above would put it. The pass lays the scroll out.
    railLayoutManager.scrollToPositionWithOffset(targetIndex, 0)
    removeCallbacks(measureAndLayout)
    post(measureAndLayout)
  }

  /**
   * Band height in dp (0 = none) and start inset in px, written by setBandHeight and
   * setContentInset.
   */
  private var bandHeightDp = 0
  private var contentInsetPx = 0

  /**
   * Lays out only the RecyclerView, from the top-left corner, without FrameLayout gravity. For
   * example, a 120 dp band at density 2 is 240 px: a 300 px tall view gives the rail 240 px, while
   * a 200 px view keeps 200 px.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val layoutWidth = r - l
    val layoutHeight = b - t
    // Zero-size passes are skipped, so the RecyclerView is never measured at 0.
    if (layoutWidth <= 0 || layoutHeight <= 0) return
    // A set band height caps the rail's height, anchored at the top.
    val bandedHeight = if (bandHeightDp > 0) minOf(dp(bandHeightDp), layoutHeight) else layoutHeight
    recyclerView.measure(
      View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(bandedHeight, View.MeasureSpec.EXACTLY),
    )
    recyclerView.layout(0, 0, layoutWidth, bandedHeight)
  }

  /**
   * Every request still goes to super. A measure-and-layout pass is also posted, replacing any
   * queued one, whenever the size differs from the last explicit pass.
   */
  override fun requestLayout() {
    super.requestLayout()
    if (width != lastLaidOutWidth || height != lastLaidOutHeight) {
      removeCallbacks(measureAndLayout)
      post(measureAndLayout)
    }
  }

  /**
   * The view must live in a ReactContext because the `as` cast throws otherwise. When no
   * dispatcher exists for this view's tag, the event is dropped.
   */
  private fun emitEmptyEvent(eventName: String) {
    val reactContext = context as ReactContext
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(RailEmptyEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName))
  }

  /**
   * Same dispatch path, with the card id and adapter index as payload.
   */
  private fun emitCardEvent(eventName: String, cardId: String, index: Int) {
    val reactContext = context as ReactContext
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(CardEvent(UIManagerHelper.getSurfaceId(reactContext), id, eventName, cardId, index))
  }

  // ---- view factory: one holder per kind ----

  private fun createArtworkHolder(landscape: Boolean, channel: Boolean): MediaViewHolder {
    // Builds poster, channel (also used for credits) and landscape cards. The nesting is root,
    // then a column inset by the ring width, then an art frame with the clip frame, image,
    // optional overlay and progress strip, plus the badge and rating chips on top, then a caption
    // box holding the title pill and, for channels, a subtitle.
    val itemWidthDp = if (landscape) LANDSCAPE_ITEM_W_DP else POSTER_ITEM_W_DP
    val artWidthDp = if (landscape) LANDSCAPE_CONTENT_W_DP else POSTER_CONTENT_W_DP
    val artHeightDp = if (landscape) LANDSCAPE_ART_H_DP else POSTER_ART_H_DP
    val rootHeightDp = if (landscape) LANDSCAPE_ROOT_H_DP else if (channel) CHANNEL_ROOT_H_DP else POSTER_ROOT_H_DP
    val captionHeightDp = if (landscape) LANDSCAPE_CAPTION_H_DP else if (channel) CHANNEL_CAPTION_H_DP else POSTER_CAPTION_H_DP
    // Channel pills are 26 dp inside a 38 dp caption box, leaving room for the subtitle placed 23
    // dp down.
    val pillHeightDp = if (landscape) LANDSCAPE_CAPTION_H_DP else if (channel) CHANNEL_PILL_H_DP else POSTER_CAPTION_H_DP
    val root = FrameLayout(context).apply {
      layoutParams = RecyclerView.LayoutParams(dp(itemWidthDp), dpf(rootHeightDp))
      isFocusable = true
      isFocusableInTouchMode = false
      clipChildren = false
      clipToPadding = false
    }
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(dpf(artWidthDp), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
        // The column is offset by the ring width, so the ring drawn as the art frame's foreground
        // has room on the left and top.
        leftMargin = dpf(RING_W_DP)
        topMargin = dpf(RING_W_DP)
      }
      clipChildren = false
    }
    val artFrame = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dpf(artWidthDp), dpf(artHeightDp))
      clipChildren = false
    }
    // Rounded clip for the art, inset by the ring width; on focus its bottom corners
    // square off so the caption pill joins the art.
    val clipFrame = ClipFrame(context, dpf(RADIUS_IN_DP).toFloat()).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
        setMargins(dpf(RING_W_DP), dpf(RING_W_DP), dpf(RING_W_DP), dpf(RING_W_DP))
      }
      setBackgroundColor(SURFACE_RAISED_COLOR)
    }
    val artImage = ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      scaleType = ImageView.ScaleType.CENTER_CROP
    }
    clipFrame.addView(artImage)
    val overlay: LinearLayout?
    val overlayLeftView: TextView?
    val overlayRightView: TextView?
    if (landscape) {
      // Only landscape cards get the bottom overlay row; for other kinds the three references stay
      // null and bind skips them.
      overlayLeftView = singleLineText(TEXT_PRIMARY_COLOR, CAPTION_SP, fontBodyMedium).apply {
        // The left text takes the remaining width through weight 1 and ellipsizes, while the right
        // text wraps its content at the end.
        layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) }
      }
      overlayRightView = singleLineText(TEXT_PRIMARY_COLOR, CAPTION_SP, fontMonoBold)
      overlay = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.BOTTOM
        setPadding(dp(8), dp(10), dp(8), dp(5))
        setBackgroundColor(OVERLAY_SCRIM_COLOR)
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        addView(overlayLeftView)
        addView(overlayRightView)
      }
      clipFrame.addView(overlay)
    } else {
      overlayLeftView = null
      overlayRightView = null
      overlay = null
    }
    // The progress strip sits inside the clip frame, so its ends follow the rounded bottom
    // corners.
    val progress = ProgressStripView(context).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(PROGRESS_H_DP), Gravity.BOTTOM)
      visibility = View.GONE
    }
    clipFrame.addView(progress)
    artFrame.addView(clipFrame)
    // Badge chip at the top-left, coloured in bind when shown. With the 60% cap, 103 dp poster art
    // allows a badge up to 61.8 dp, which is 124 px at density 2.
    val badge = TextView(context).apply {
      textSize = CAPTION_SP
      typeface = fontMonoBold
      letterSpacing = BADGE_LETTER_SPACING
      includeFontPadding = false
      gravity = Gravity.CENTER
      setPadding(dp(6), dp(1), dp(6), dp(1))
      maxLines = 1
      isSingleLine = true
      ellipsize = TextUtils.TruncateAt.END
      // Capped at 60% of the art width so a long badge cannot run past the card.
      maxWidth = dpf(artWidthDp * 0.6f)
      visibility = View.GONE
      layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
        setMargins(dp(6), dp(6), 0, 0)
      }
    }
    artFrame.addView(badge)
    // Rating chip (star + value), shown only for a positive rating.
    val ratingText = TextView(context).apply {
      textSize = CAPTION_SP
      setTextColor(TEXT_PRIMARY_COLOR)
      typeface = fontMonoBold
      includeFontPadding = false
    }
    val ratingBox = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = roundedBackground(RATING_BG_COLOR, CHIP_RADIUS_DP)
      setPadding(dp(4), dp(1), dp(4), dp(1))
      visibility = View.GONE
      layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
        setMargins(0, dp(if (landscape) 6 else 5), dp(if (landscape) 6 else 5), 0)
      }
      addView(StarView(context, dp(STAR_SIZE_DP)).apply {
        layoutParams = LinearLayout.LayoutParams(dp(STAR_SIZE_DP), dp(STAR_SIZE_DP)).apply { marginEnd = dp(2) }
      })
      addView(ratingText)
    }
    artFrame.addView(ratingBox)
    val title = singleLineText(TEXT_SECONDARY_COLOR, TITLE_SP, fontBodyMedium).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
      // A repeat limit of -1 repeats the marquee without end; applyFocus switches it through
      // setTitleMarquee.
      setMarqueeRepeatLimit(-1)
      setHorizontallyScrolling(true)
    }
    val pillBox = FrameLayout(context).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpf(pillHeightDp), Gravity.TOP)
      setPadding(dp(4), if (landscape) dp(3) else 0, dp(4), 0)
      addView(title)
    }
    val captionBox = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dpf(artWidthDp), dpf(captionHeightDp))
      addView(pillBox)
    }
    // Only channel and credit cards get a subtitle line, laid over the caption box below the pill.
    val subtitle = if (channel) {
      singleLineText(TEXT_SECONDARY_COLOR, CAPTION_SP, fontBody).apply {
        setPadding(dp(4), 0, dp(4), 0)
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dp(SUBTITLE_TOP_DP) }
      }.also { captionBox.addView(it) }
    } else null
    column.addView(artFrame)
    column.addView(captionBox)
    root.addView(column)

    val holder = object : MediaViewHolder(root) {
      // Every view is set from the item on each bind, and whatever the item lacks is hidden,
      // because holders are reused across items.
      override fun bind(item: MediaItem) {
        title.text = item.title
        subtitle?.text = item.subtitle.orEmpty()
        // `live` overrides any badge text, and an empty badge string counts as none.
        val badgeText = if (item.live) "TV" else item.badge?.takeIf { it.isNotEmpty() }
        if (badgeText != null) {
          badge.text = badgeText
          badge.background = roundedBackground(BADGE_BG_COLOR, CHIP_RADIUS_DP)
          badge.setTextColor(TEXT_PRIMARY_COLOR)
          badge.visibility = View.VISIBLE
        } else {
          badge.visibility = View.GONE
        }
        // A null, zero or negative rating hides the chip. Other values show one decimal in US
        // format, so the separator is always a dot; for example, 8.46 becomes "8.5".
        val rating = item.rating?.takeIf { it > 0 }?.let { java.lang.String.format(Locale.US, "%.1f", it) }
        if (rating != null) {
          ratingText.text = rating
          ratingBox.visibility = View.VISIBLE
        } else {
          ratingBox.visibility = View.GONE
        }
        if (landscape) {
          // The overlay shows when either side has text. The left view stays visible, possibly
          // empty, so its weight keeps the right text at the end.
          val hasOverlay = !item.overlayLeft.isNullOrEmpty() || !item.overlayRight.isNullOrEmpty()
          overlay?.visibility = if (hasOverlay) View.VISIBLE else View.GONE
          overlayLeftView?.text = item.overlayLeft.orEmpty()
          overlayRightView?.text = item.overlayRight.orEmpty()
          overlayRightView?.visibility = if (!item.overlayRight.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // Clamped to 0–100. For example, null or -5 becomes 0 and hides the strip, while 150
        // becomes 100 and fills it.
        val percent = (item.progressPercent ?: 0.0).coerceIn(0.0, 100.0)
        progress.percent = percent.toFloat()
        progress.visibility = if (percent > 0.0) View.VISIBLE else View.GONE
        loadArtwork(artImage, item.imageUrl, landscape)
      }

      override fun applyFocus(focused: Boolean) {
        // The ring is drawn as the art frame's foreground, around the inset clip.
        artFrame.foreground = if (focused) focusRing() else null
        // Squaring the clip's bottom and giving the pill a bottom-rounded focus fill joins art and
        // caption into one shape. The ring's own bottom corners are square (see focusRing), so it
        // meets that shape.
        clipFrame.squareBottom = focused
        pillBox.background = if (focused) captionFocusBackground() else null
        title.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
        title.typeface = if (focused) fontBodyBold else fontBodyMedium
        title.setTitleMarquee(focused)
        // The channel subtitle is hidden while the card is focused.
        subtitle?.visibility = if (focused) View.GONE else View.VISIBLE
        val scale = if (focused) CARD_FOCUS_SCALE else 1f
        // Cancelling first stops an earlier scale animation from finishing after this one on a
        // quick focus change.
        root.animate().cancel()
        root.animate().scaleX(scale).scaleY(scale).setDuration(SCALE_MS).start()
        // Raised z draws the focused card above its neighbours while it is scaled.
        root.z = if (focused) 8f else 0f
      }

      // Clearing the Glide request stops a late load from landing in a reused view, and focus
      // styling is dropped; scale and z are reset in onViewRecycled.
      override fun recycle() {
        Glide.with(artImage).clear(artImage)
        artImage.setImageDrawable(null)
        artFrame.foreground = null
        clipFrame.squareBottom = false
        pillBox.background = null
        title.setTitleMarquee(false)
      }
    }
    wireCard(root, holder)
    return holder
  }

  /**
   * Person cards show a 64 dp circular portrait over an uppercase initial, with the name and role
   * below. Focus adds an oval ring, a bold name and raised z, with no scale animation.
   */
  private fun createPersonHolder(): MediaViewHolder {
    val root = FrameLayout(context).apply {
      layoutParams = RecyclerView.LayoutParams(dp(PERSON_ITEM_W_DP), dpf(PERSON_ROOT_H_DP))
      isFocusable = true
      isFocusableInTouchMode = false
      clipChildren = false
      clipToPadding = false
    }
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = FrameLayout.LayoutParams(dpf(PERSON_CONTENT_W_DP), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
        leftMargin = dpf(RING_W_DP)
        topMargin = dpf(RING_W_DP)
      }
      clipChildren = false
    }
    val portraitFrame = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(PERSON_PORTRAIT_DP), dp(PERSON_PORTRAIT_DP)).apply { gravity = Gravity.CENTER_HORIZONTAL }
      background = ovalBackground(SURFACE_RAISED_COLOR)
      // Clipping to the oval background's outline makes the portrait circular.
      outlineProvider = ViewOutlineProvider.BACKGROUND
      clipToOutline = true
    }
    val portrait = ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      scaleType = ImageView.ScaleType.CENTER_CROP
    }
    val initial = singleLineText(TEXT_SECONDARY_COLOR, INITIAL_SP, fontBodyBold).apply {
      gravity = Gravity.CENTER
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    portraitFrame.addView(portrait)
    portraitFrame.addView(initial)
    val name = singleLineText(TEXT_SECONDARY_COLOR, CAPTION_SP, fontBodyMedium).apply {
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(4)
      }
      setMarqueeRepeatLimit(-1)
      setHorizontallyScrolling(true)
    }
    val role = singleLineText(TEXT_SECONDARY_COLOR, CAPTION_SP, fontBody).apply {
      gravity = Gravity.CENTER
      alpha = 0.75f
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(1)
      }
    }
    column.addView(portraitFrame)
    column.addView(name)
    column.addView(role)
    root.addView(column)
    val holder = object : MediaViewHolder(root) {
      override fun bind(item: MediaItem) {
        name.text = item.title
        role.text = item.subtitle.orEmpty()
        // Takes the first character after trimming; for example, "  ana" becomes "A". An empty
        // title gives an empty initial.
        initial.text = item.title.trim().take(1).uppercase(Locale.getDefault())
        loadPortrait(portrait, initial, item.imageUrl)
      }

      override fun applyFocus(focused: Boolean) {
        portraitFrame.foreground = if (focused) ovalRing() else null
        name.setTextColor(if (focused) TEXT_PRIMARY_COLOR else TEXT_SECONDARY_COLOR)
        name.typeface = if (focused) fontBodyBold else fontBodyMedium
        name.setTitleMarquee(focused)
        root.z = if (focused) 8f else 0f
      }

      override fun recycle() {
        Glide.with(portrait).clear(portrait)
        portrait.setImageDrawable(null)
        portraitFrame.foreground = null
        name.setTitleMarquee(false)
      }
    }
    wireCard(root, holder)
    return holder
  }

  /**
   * Entity tiles are a single 48 dp row with crest, name and count, plus a star when marked. The
   * crest image sits over two-letter initials.
   */
  private fun createEntityHolder(): MediaViewHolder {
    val root = FrameLayout(context).apply {
      layoutParams = RecyclerView.LayoutParams(dp(ENTITY_ITEM_W_DP), dpf(ENTITY_ROOT_H_DP))
      isFocusable = true
      isFocusableInTouchMode = false
      clipChildren = false
      clipToPadding = false
    }
    // The tile itself: focus repaints the background slab and flips ink colors -- no ring, no scale.
    val tile = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = FrameLayout.LayoutParams(dpf(ENTITY_CONTENT_W_DP), dpf(ENTITY_TILE_H_DP))
      setPadding(dp(16), 0, dp(16), 0)
    }
    val crest = ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val crestInitials = singleLineText(TEXT_SECONDARY_COLOR, CREST_INITIALS_SP, fontBodyBold).apply {
      gravity = Gravity.CENTER
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    val crestFrame = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dp(ENTITY_CREST_DP), dp(ENTITY_CREST_DP))
      // Clipped to the plate background set in bind.
      clipToOutline = true
      outlineProvider = ViewOutlineProvider.BACKGROUND
    }
    crestFrame.addView(crest)
    crestFrame.addView(crestInitials)
    val textColumn = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = dp(8)
        marginEnd = dp(4)
      }
    }
    val name = singleLineText(TEXT_PRIMARY_COLOR, TITLE_SP, fontBodyMedium)
    val count = singleLineText(TEXT_SECONDARY_COLOR, CAPTION_SP, fontBody).apply {
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(1)
      }
    }
    textColumn.addView(name)
    textColumn.addView(count)
    val star = StarView(context, dp(ENTITY_STAR_DP)).apply {
      layoutParams = LinearLayout.LayoutParams(dp(ENTITY_STAR_DP), dp(ENTITY_STAR_DP))
    }
    tile.addView(crestFrame)
    tile.addView(textColumn)
    tile.addView(star)
    root.addView(tile)
    // Both backgrounds are built once per holder and swapped on focus rather than recreated.
    val idleBackground = roundedBackground(SURFACE_COLOR, CARD_RADIUS_DP)
    val focusedBackground = roundedBackground(FOCUS_RING_COLOR, CARD_RADIUS_DP)
    tile.background = idleBackground

    val holder = object : MediaViewHolder(root) {
      override fun bind(item: MediaItem) {
        name.text = item.title
        count.text = item.subtitle.orEmpty()
        count.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        star.visibility = if (item.marked) View.VISIBLE else View.GONE
        // Initials stay visible under the crest while it loads and if it fails.
        crestInitials.text = item.title.trim().take(2).uppercase(Locale.getDefault())
        // Round crests get a circle plate, others a lightly rounded square.
        val radiusPx = if (item.round) dp(ENTITY_CREST_DP) / 2f else dp(ENTITY_CREST_DP) * 0.14f
        // For example, at density 2 the 30 dp crest is 60 px: round items get a 30 px radius,
        // which is a circle, and others get 8.4 px.
        crestFrame.background = crestPlate(radiusPx)
        // The outline comes from the background, so it is recomputed after a new plate is set.
        crestFrame.invalidateOutline()
        loadCrest(crest, crestInitials, item.imageUrl)
      }

      override fun applyFocus(focused: Boolean) {
        tile.background = if (focused) focusedBackground else idleBackground
        name.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_PRIMARY_COLOR)
        count.setTextColor(if (focused) FOCUS_INK_COLOR else TEXT_SECONDARY_COLOR)
        count.alpha = if (focused) 0.62f else 1f
        star.tint = if (focused) FOCUS_INK_COLOR else GOLD_COLOR
        root.z = if (focused) 8f else 0f
      }

      // Only the image and tile background are reset here; text colours and the star tint are set
      // again by applyFocus on the next bind.
      override fun recycle() {
        Glide.with(crest).clear(crest)
        crest.setImageDrawable(null)
        tile.background = idleBackground
      }
    }
    wireCard(root, holder)
    return holder
  }

  /**
   * Logo cards show a rounded plate with the logo centred at 72% of its size (117.36 × 67.68 dp),
   * an optional badge, and a title below. loadCrest is called without initials, so an absent or
   * failed logo leaves the plate empty.
   */
  private fun createLogoHolder(): MediaViewHolder {
    val root = FrameLayout(context).apply {
      layoutParams = RecyclerView.LayoutParams(dp(LOGO_ITEM_W_DP), dpf(LOGO_ROOT_H_DP))
      isFocusable = true
      isFocusableInTouchMode = false
      clipChildren = false
      clipToPadding = false
    }
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(dpf(LOGO_CONTENT_W_DP), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
      clipChildren = false
    }
    val artFrame = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(dpf(LOGO_CONTENT_W_DP), dpf(LOGO_ART_H_DP))
      background = roundedBackground(SURFACE_RAISED_COLOR, CARD_RADIUS_DP)
    }
    val logo = ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(dpf(LOGO_CONTENT_W_DP * 0.72f), dpf(LOGO_ART_H_DP * 0.72f), Gravity.CENTER)
      scaleType = ImageView.ScaleType.FIT_CENTER
    }
    artFrame.addView(logo)
    val badge = singleLineText(TEXT_PRIMARY_COLOR, CAPTION_SP, fontMonoBold).apply {
      background = roundedBackground(BADGE_BG_COLOR, CHIP_RADIUS_DP)
      setPadding(dp(6), dp(1), dp(6), dp(1))
      letterSpacing = BADGE_LETTER_SPACING
      visibility = View.GONE
      layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
        setMargins(dp(6), dp(6), 0, 0)
      }
    }
    artFrame.addView(badge)
    val title = singleLineText(TEXT_SECONDARY_COLOR, TITLE_SP, fontBodyMedium).apply {
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(4)
      }
      setMarqueeRepeatLimit(-1)
      setHorizontallyScrolling(true)
    }
    column.addView(artFrame)
    column.addView(title)
    root.addView(column)
    val holder = object : MediaViewHolder(root) {
      override fun bind(item: MediaItem) {
        title.text = item.title
        val badgeText = if (item.live) "TV" else item.badge?.takeIf { it.isNotEmpty() }
        // Unlike the artwork card, the text is cleared when no badge applies.
        badge.text = badgeText.orEmpty()
        badge.visibility = if (badgeText != null) View.VISIBLE else View.GONE
        loadCrest(logo, null, item.imageUrl)
      }

      override fun applyFocus(focused: Boolean) {
        artFrame.foreground = if (focused) plateRing() else null
        title.setTextColor(if (focused) TEXT_PRIMARY_COLOR else TEXT_SECONDARY_COLOR)
        title.typeface = if (focused) fontBodyBold else fontBodyMedium
        title.setTitleMarquee(focused)
        root.z = if (focused) 8f else 0f
      }

      override fun recycle() {
        Glide.with(logo).clear(logo)
        logo.setImageDrawable(null)
        artFrame.foreground = null
        title.setTitleMarquee(false)
      }
    }
    wireCard(root, holder)
    return holder
  }

  /**
   * Base for every card: bind fills views from an item, applyFocus switches focused styling, and
   * recycle releases image loads. The adapter calls bind and then applyFocus on each bind.
   */
  private abstract class MediaViewHolder(root: FrameLayout) : RecyclerView.ViewHolder(root) {
    abstract fun bind(item: MediaItem)
    abstract fun applyFocus(focused: Boolean)
    open fun recycle() = Unit
  }

  /**
   * Attaches the listeners all four card factories use. Focus gain resets the key-down flags,
   * records the position and emits onCardFocus; focus loss only restyles the card.
   */
  private fun wireCard(root: View, holder: MediaViewHolder) {
    root.setOnFocusChangeListener { _, focused ->
      holder.applyFocus(focused)
      if (focused) {
        sawSelectDown = false
        sawUpDown = false
        sawDownDown = false
        val position = holder.bindingAdapterPosition
        // bindingAdapterPosition can be NO_POSITION while an update is pending, and the range
        // check also covers a list replaced since the bind.
        if (position != RecyclerView.NO_POSITION && position in items.indices) {
          lastFocusedIndex = position
          emitCardEvent(EVENT_CARD_FOCUS, items[position].id, position)
        }
      }
    }
    // Select, up and down are consumed on both DOWN and UP, so they never move focus through the
    // normal search. Up and down leave the rail only as exit events for JS, while left, right and
    // other keys return false and use the normal search along the rail.
    root.setOnKeyListener { _, keyCode, event ->
      when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
          when (event.action) {
            // Key repeats while the key is held only set the flag again, so one press gives at
            // most one select, on release.
            KeyEvent.ACTION_DOWN -> sawSelectDown = true
            KeyEvent.ACTION_UP -> if (sawSelectDown) {
              sawSelectDown = false
              // The position is read on release, so a list update during the press reports the
              // card's current index.
              val position = holder.bindingAdapterPosition
              if (position != RecyclerView.NO_POSITION && position in items.indices) {
                emitCardEvent(EVENT_CARD_SELECT, items[position].id, position)
              }
            }
          }
          true
        }
        KeyEvent.KEYCODE_DPAD_UP -> {
          when (event.action) {
            KeyEvent.ACTION_DOWN -> sawUpDown = true
            KeyEvent.ACTION_UP -> if (sawUpDown) {
              sawUpDown = false
              emitEmptyEvent(EVENT_EXIT_UP)
            }
          }
          true
        }
        KeyEvent.KEYCODE_DPAD_DOWN -> {
          when (event.action) {
            KeyEvent.ACTION_DOWN -> sawDownDown = true
            KeyEvent.ACTION_UP -> if (sawDownDown) {
              sawDownDown = false
              emitEmptyEvent(EVENT_EXIT_DOWN)
            }
          }
          true
        }
        else -> false
      }
    }
  }

  // ---- image loading: placeholder art when there is no URL, Glide otherwise ----

  private fun loadArtwork(image: ImageView, uri: String?, landscape: Boolean) {
    // When there is no usable URL, any load is cancelled and the placeholder shown. Otherwise the
    // image loads at a fixed pixel size: poster 300×450 (2:3, like its 103 × 154.5 dp box) or
    // landscape 500×281 (about 16:9, like 179 × 100.6875 dp). Size and disk strategy are the same
    // as the preloader's requests.
    val model = glideModel(uri)
    if (model == null) {
      Glide.with(image).clear(image)
      RivoArtPlaceholder.show(image)
      return
    }
    // Undo any placeholder configuration left on a recycled view before loading real art.
    RivoArtPlaceholder.clear(image, ImageView.ScaleType.CENTER_CROP)
    Glide.with(image)
      .load(model)
      .override(if (landscape) LANDSCAPE_ART_W else POSTER_ART_W, if (landscape) LANDSCAPE_ART_H else POSTER_ART_H)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .transition(fade)
      .listener(RivoArtPlaceholder.failureListener(image))
      .into(image)
  }

  // Portrait photo when a URL resolves, otherwise the name initial on the raised surface.
  private fun loadPortrait(image: ImageView, initial: TextView, uri: String?) {
    val model = glideModel(uri)
    if (model == null) {
      Glide.with(image).clear(image)
      image.setImageDrawable(null)
      image.visibility = View.GONE
      initial.visibility = View.VISIBLE
      return
    }
    // Both views stay visible while loading; the initial remains until PortraitListener hides it
    // on success.
    image.visibility = View.VISIBLE
    initial.visibility = View.VISIBLE
    Glide.with(image)
      .load(model)
      .override(PORTRAIT_ART_PX, PORTRAIT_ART_PX)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .transition(fade)
      .listener(PortraitListener(image, initial))
      .into(image)
  }

  private class PortraitListener(
    private val image: ImageView,
    private val initial: TextView,
  ) : RequestListener<Drawable> {
    override fun onLoadFailed(error: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
      image.setImageDrawable(null)
      image.visibility = View.GONE
      initial.visibility = View.VISIBLE
      // Returning false lets Glide go on updating the target as usual.
      return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
      // Clearly non-square images are fitted whole; near-square ones fill the circle.
      val natW = resource.intrinsicWidth
      val natH = resource.intrinsicHeight
      // For example, 400×380 has a difference of 20, which is not above 400/20 = 20, so
      // CENTER_CROP applies. 400×360 has a difference of 40, which is above 20, so FIT_CENTER
      // applies. Non-positive intrinsic sizes fall back to CENTER_CROP.
      image.scaleType =
        if (natW > 0 && natH > 0 && abs(natW - natH) > natW / 20) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
      initial.visibility = View.GONE
      return false
    }
  }

  // Crest / logo image; `initials`, when given, stays visible until the image is ready.
  internal fun loadCrest(image: ImageView, initials: TextView?, uri: String?) {
    val model = glideModel(uri)
    if (model == null) {
      Glide.with(image).clear(image)
      image.setImageDrawable(null)
      image.visibility = View.GONE
      initials?.visibility = View.VISIBLE
      return
    }
    image.visibility = View.VISIBLE
    initials?.visibility = View.VISIBLE
    Glide.with(image)
      .load(model)
      .override(CREST_ART_PX, CREST_ART_PX)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .transition(fade)
      .listener(CrestListener(image, initials))
      .into(image)
  }

  private class CrestListener(
    private val image: ImageView,
    private val initials: TextView?,
  ) : RequestListener<Drawable> {
    override fun onLoadFailed(error: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
      image.setImageDrawable(null)
      image.visibility = View.GONE
      initials?.visibility = View.VISIBLE
      return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
      // Crests and logos are always fitted whole, whatever their proportions.
      image.scaleType = ImageView.ScaleType.FIT_CENTER
      initials?.visibility = View.GONE
      return false
    }
  }

  /**
   * As the rail scrolls, image requests are issued for up to PRELOAD_AHEAD (10) items beyond the
   * visible ones.
   */
  private fun installPreloader() {
    val preloadModelProvider = object : ListPreloader.PreloadModelProvider<MediaItem> {
      override fun getPreloadItems(position: Int): List<MediaItem> {
        if (position !in items.indices) return emptyList()
        val item = items[position]
        // Person, entity and logo kinds are not preloaded, and missing URLs produce no request.
        return if (item.kind in PRELOAD_KINDS && !RivoArtPlaceholder.isMissing(item.imageUrl)) listOf(item) else emptyList()
      }

      // Same model, size and disk strategy as loadArtwork; null when the URL does not resolve.
      override fun getPreloadRequestBuilder(item: MediaItem) = glideModel(item.imageUrl)?.let { model ->
        val landscape = item.kind == KIND_LANDSCAPE
        Glide.with(recyclerView)
          .load(model)
          .override(if (landscape) LANDSCAPE_ART_W else POSTER_ART_W, if (landscape) LANDSCAPE_ART_H else POSTER_ART_H)
          .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      }
    }
    // Sizes must agree with the override above: 500×281 for landscape and 300×450 for every other
    // kind.
    val sizeProvider = ListPreloader.PreloadSizeProvider<MediaItem> { item, _, _ ->
      if (item.kind == KIND_LANDSCAPE) intArrayOf(LANDSCAPE_ART_W, LANDSCAPE_ART_H) else intArrayOf(POSTER_ART_W, POSTER_ART_H)
    }
    recyclerView.addOnScrollListener(RecyclerViewPreloader(Glide.with(recyclerView), preloadModelProvider, sizeProvider, PRELOAD_AHEAD))
  }

  /**
   * The URL is resolved through RivoArtPlaceholder.artUrl, and null means no image. URLs
   * containing "/img?u=" become a GlideUrl carrying the WEBP_ACCEPT header; all others are passed
   * as plain strings.
   */
  private fun glideModel(uri: String?): Any? {
    val url = RivoArtPlaceholder.artUrl(uri) ?: return null
    return if ("/img?u=" in url) {
      GlideUrl(url, LazyHeaders.Builder().addHeader("Accept", WEBP_ACCEPT).build())
    } else {
      url
    }
  }

  /**
   * The key is "kind:id", the same pair the diff treats as identity, so an item's stable id stays
   * the same across updates.
   */
  private fun stableId(item: MediaItem) = rivoStableId("${item.kind}:${item.id}")

  /**
   * Single-line, end-ellipsized label without font padding, used by every card for titles and
   * captions.
   */
  private fun singleLineText(color: Int, textSizeSp: Float, typeface: Typeface) = TextView(context).apply {
    maxLines = 1
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.END
    includeFontPadding = false
    textSize = textSizeSp
    setTextColor(color)
    this.typeface = typeface
  }

  /**
   * Corner radii run top-left, top-right, bottom-right, bottom-left as x/y pairs: the top corners
   * are round and the bottom ones square, so the ring meets the caption pill.
   */
  private fun focusRing() = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadii = floatArrayOf(
      dp(CARD_RADIUS_DP).toFloat(), dp(CARD_RADIUS_DP).toFloat(),
      dp(CARD_RADIUS_DP).toFloat(), dp(CARD_RADIUS_DP).toFloat(),
      0f, 0f, 0f, 0f,
    )
    setColor(Color.TRANSPARENT)
    setStroke(dpf(RING_W_DP), FOCUS_RING_COLOR)
  }

  /**
   * Mirror of focusRing: square top, rounded bottom, filled with the ring colour.
   */
  private fun captionFocusBackground() = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadii = floatArrayOf(
      0f, 0f,
      0f, 0f,
      dp(CARD_RADIUS_DP).toFloat(), dp(CARD_RADIUS_DP).toFloat(),
      dp(CARD_RADIUS_DP).toFloat(), dp(CARD_RADIUS_DP).toFloat(),
    )
    setColor(FOCUS_RING_COLOR)
  }

  private fun ovalBackground(color: Int) = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(color)
  }

  private fun ovalRing() = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Color.TRANSPARENT)
    setStroke(dpf(RING_W_DP), FOCUS_RING_COLOR)
  }

  private fun plateRing() = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = dp(CARD_RADIUS_DP).toFloat()
    setColor(Color.TRANSPARENT)
    setStroke(dpf(RING_W_DP), FOCUS_RING_COLOR)
  }

  private fun crestPlate(radiusPx: Float) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = radiusPx
    setColor(SURFACE_RAISED_COLOR)
    // 1px hairline so the crest edge reads against the tile.
    setStroke(1, OUTLINE_COLOR)
  }

  private fun roundedBackground(color: Int, radiusDp: Int) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = dp(radiusDp).toFloat()
    setColor(color)
  }

  /**
   * Both round dp to whole pixels; for example, dp(4) at density 1.5 is 6 px. dpf keeps fractional
   * dp exact until rounding: 2.5 dp gives 3.75, which rounds to 4 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

  private fun dpf(value: Float) = (value * resources.displayMetrics.density).roundToInt()

  /**
   * Reads the outer `items` list directly, so changes must reach it only through setItems' diff
   * dispatch.
   */
  private inner class MediaAdapter : RecyclerView.Adapter<MediaViewHolder>() {
    init {
      // Stable ids let RecyclerView match holders to items across updates; they come from
      // stableId.
      setHasStableIds(true)
    }

    override fun getItemId(position: Int) = stableId(items[position])

    override fun getItemCount() = items.size

    // Credit items share the channel layout, and unknown kinds fall back to the poster layout.
    override fun getItemViewType(position: Int) = when (items[position].kind) {
      KIND_LANDSCAPE -> VIEW_LANDSCAPE
      KIND_CHANNEL, KIND_CREDIT -> VIEW_CHANNEL
      KIND_PERSON -> VIEW_PERSON
      KIND_ENTITY -> VIEW_ENTITY
      KIND_LOGO -> VIEW_LOGO
      else -> VIEW_POSTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder = when (viewType) {
      VIEW_PERSON -> createPersonHolder()
      VIEW_ENTITY -> createEntityHolder()
      VIEW_LOGO -> createLogoHolder()
      VIEW_LANDSCAPE -> createArtworkHolder(true, false)
      VIEW_CHANNEL -> createArtworkHolder(false, true)
      else -> createArtworkHolder(false, false)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
      holder.bind(items[position])
      // Focus styling follows the real focus state, so a rebound focused card keeps its look and a
      // reused holder loses stale styling.
      holder.applyFocus(holder.itemView.isFocused)
    }

    // Payloads are ignored; every change is a full rebind of the same holder.
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int, payloads: MutableList<Any>) {
      onBindViewHolder(holder, position)
    }

    // Stops any running scale animation and resets the scale and z that applyFocus sets, so a
    // reused holder starts unscaled.
    override fun onViewRecycled(holder: MediaViewHolder) {
      holder.recycle()
      holder.itemView.animate().cancel()
      holder.itemView.scaleX = 1f
      holder.itemView.scaleY = 1f
      holder.itemView.z = 0f
      super.onViewRecycled(holder)
    }
  }

  /**
   * Event with an empty payload, used for onExitUp and onExitDown. It never coalesces, so each
   * release reaches JS.
   */
  private class RailEmptyEvent(
    surfaceId: Int,
    viewTag: Int,
    private val eventName: String,
  ) : Event<RailEmptyEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName

    override fun getEventData(): WritableMap = Arguments.createMap()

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

    // Focus events may coalesce to the latest one; selects never do.
    override fun canCoalesce() = eventName == EVENT_CARD_FOCUS

    /**
     * Payload read by JS as { id, index }.
     */
    override fun getEventData(): WritableMap = Arguments.createMap().apply {
      putString("id", cardId)
      putInt("index", index)
    }
  }

  /**
   * Ten-point star path defined in a 24-unit box and scaled to `size` px; for example, 10 dp at
   * density 2 is 20 px, a scale of 0.833.
   */
  private class StarView(context: Context, size: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = GOLD_COLOR
      style = Paint.Style.FILL
    }
    private val path = Path().apply {
      val scale = size / 24f
      moveTo(12f * scale, 2.6f * scale)
      lineTo(14.9f * scale, 8.6f * scale)
      lineTo(21.4f * scale, 9.5f * scale)
      lineTo(16.7f * scale, 14.1f * scale)
      lineTo(17.8f * scale, 20.6f * scale)
      lineTo(12f * scale, 17.5f * scale)
      lineTo(6.2f * scale, 20.6f * scale)
      lineTo(7.3f * scale, 14.1f * scale)
      lineTo(2.6f * scale, 9.5f * scale)
      lineTo(9.1f * scale, 8.6f * scale)
      close()
    }

    /**
     * The setter ignores an unchanged colour and otherwise repaints.
     */
    var tint = GOLD_COLOR
      set(value) {
        if (field == value) return
        field = value
        paint.color = value
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      canvas.drawPath(path, paint)
    }
  }

  // Rounded-corner clip for card art. `squareBottom` pushes the outline's bottom edge down
  // by the radius so the bottom corners render square.
  private class ClipFrame(context: Context, private val radiusPx: Float) : FrameLayout(context) {
    var squareBottom = false
      set(value) {
        if (field == value) return
        field = value
        invalidateOutline()
      }

    init {
      clipToOutline = true
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
          // For example, a 7.5 dp radius at density 2 is 15 px. The outline becomes 15 px taller
          // than the view, so its rounded bottom corners fall outside the view and the visible
          // bottom edge is square.
          val bottomExtra = if (squareBottom) radiusPx.roundToInt() else 0
          outline.setRoundRect(0, 0, view.width, view.height + bottomExtra, radiusPx)
        }
      }
    }
  }

  /**
   * Flat progress bar: a full-width track, then a fill from the left. For example, 25% of 206 px
   * fills 51.5 px.
   */
  private class ProgressStripView(context: Context) : View(context) {
    private val track = Paint().apply { color = PROGRESS_TRACK_COLOR }
    private val fill = Paint().apply { color = GOLD_COLOR }
    var percent = 0f
      set(value) {
        // Clamped here as well, independently of bind's clamp.
        field = value.coerceIn(0f, 100f)
        invalidate()
      }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), track)
      canvas.drawRect(0f, 0f, width * (percent / 100f), height.toFloat(), fill)
    }
  }

  companion object {
    // Events sent to JS: onCardFocus / onCardSelect carry { id, index };
    // onExitUp / onExitDown carry no data.
    const val EVENT_CARD_FOCUS = "onCardFocus"
    const val EVENT_CARD_SELECT = "onCardSelect"
    const val EVENT_EXIT_UP = "onExitUp"
    const val EVENT_EXIT_DOWN = "onExitDown"

    private const val IMAGE_FADE_MS = 160
    private const val SCALE_MS = 120L
    private const val PRELOAD_AHEAD = 10
    /**
     * Number of posted retries focusCell allows after a mounted card refuses focus.
     */
    private const val FOCUS_RETRY_FRAMES = 6

    /**
     * HTTP Accept value that prefers WebP and gives other image types the lower weight 0.8.
     */
    private const val WEBP_ACCEPT = "image/webp,image/*;q=0.8"

    // Change payload handed to the adapter by the item diff.
    private val PAYLOAD_REBIND = Any()

    private const val PROGRESS_H_DP = 3

    private const val KIND_LANDSCAPE = "landscape"
    private const val KIND_CHANNEL = "channel"
    private const val KIND_PERSON = "person"
    private const val KIND_CREDIT = "credit"
    private const val KIND_ENTITY = "entity"
    private const val KIND_LOGO = "logo"
    /**
     * Kinds the preloader fetches; "poster" is written out because it has no constant.
     */
    private val PRELOAD_KINDS = setOf(KIND_LANDSCAPE, KIND_CHANNEL, KIND_CREDIT, "poster")

    private const val VIEW_POSTER = 1
    private const val VIEW_LANDSCAPE = 2
    private const val VIEW_CHANNEL = 3
    private const val VIEW_PERSON = 4
    private const val VIEW_ENTITY = 5
    private const val VIEW_LOGO = 6

    /**
     * Poster card: 103 dp art in a 118 dp slot, with a 154.5 dp art height equal to 1.5 × 103
     * (2:3).
     */
    private const val POSTER_ITEM_W_DP = 118
    private const val POSTER_CONTENT_W_DP = 103f
    private const val POSTER_ART_H_DP = 154.5f
    private const val POSTER_CAPTION_H_DP = 20f
    /**
     * 2.5 ring margin + 154.5 art + 20 caption + 2.5 = 179.5 dp.
     */
    private const val POSTER_ROOT_H_DP = 179.5f
    private const val POSTER_ART_W = 300
    private const val POSTER_ART_H = 450

    private const val LANDSCAPE_ITEM_W_DP = 200
    /**
     * 179 × 9/16 = 100.6875 dp, a 16:9 art box.
     */
    private const val LANDSCAPE_ART_H_DP = 100.6875f
    private const val LANDSCAPE_CAPTION_H_DP = 40f
    /**
     * 2.5 + 100.6875 + 40 + 2.5 ≈ 145.69 dp.
     */
    private const val LANDSCAPE_ROOT_H_DP = 145.69f
    private const val LANDSCAPE_ART_W = 500
    private const val LANDSCAPE_ART_H = 281
    private const val LANDSCAPE_CONTENT_W_DP = 179f

    /**
     * 2.5 + 154.5 + 38 + 2.5 = 197.5 dp: poster art with the taller channel caption.
     */
    private const val CHANNEL_ROOT_H_DP = 197.5f
    private const val CHANNEL_CAPTION_H_DP = 38f
    private const val CHANNEL_PILL_H_DP = 26f

    private const val PERSON_ITEM_W_DP = 100
    private const val PERSON_CONTENT_W_DP = 79f
    private const val PERSON_ROOT_H_DP = 104f
    private const val PERSON_PORTRAIT_DP = 64

    private const val ENTITY_ITEM_W_DP = 212
    private const val ENTITY_CONTENT_W_DP = 200f

    private const val LOGO_ITEM_W_DP = 178
    private const val LOGO_CONTENT_W_DP = 163f
    private const val LOGO_ART_H_DP = 94f
    private const val LOGO_ROOT_H_DP = 116f

    /**
     * Decode sizes in pixels for portraits and crests, independent of screen density.
     */
    private const val PORTRAIT_ART_PX = 192
    private const val ENTITY_TILE_H_DP = 48f
    private const val ENTITY_ROOT_H_DP = 48f
    private const val ENTITY_CREST_DP = 30
    private const val CREST_ART_PX = 120
    private const val ENTITY_STAR_DP = 11

    private const val END_PAD_DP = 48
    private const val RADIUS_IN_DP = 7.5f

    private const val CARD_RADIUS_DP = 10
    private const val RING_W_DP = 2.5f

    private const val CREST_INITIALS_SP = 9.6f
    private const val STAR_SIZE_DP = 10
    private const val CAPTION_SP = 12f
    private const val TITLE_SP = 13f

    private const val INITIAL_SP = 16f
    private const val BADGE_LETTER_SPACING = 0.05f

    // Corner radius shared by the badge and rating chips.
    private const val CHIP_RADIUS_DP = 6

    /**
     * Focused artwork cards scale to 108%.
     */
    private const val CARD_FOCUS_SCALE = 1.08f
    private const val VERTICAL_PAD_DP = 4
    private const val SUBTITLE_TOP_DP = 23
    private val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
    private val FOCUS_INK_COLOR = Color.parseColor("#111113")
    private val TEXT_PRIMARY_COLOR = Color.parseColor("#F5F5F7")
    private val TEXT_SECONDARY_COLOR = Color.parseColor("#9A9AA2")
    private val SURFACE_COLOR = Color.parseColor("#131316")
    private val OUTLINE_COLOR = Color.parseColor("#24FFFFFF")
    private val GOLD_COLOR = Color.parseColor("#E8B44A")
    private val SURFACE_RAISED_COLOR = Color.parseColor("#1E1E22")
    // Translucent black scrims drawn over artwork.
    private val BADGE_BG_COLOR = Color.argb(217, 0, 0, 0)
    private val RATING_BG_COLOR = Color.argb(158, 0, 0, 0)
    private val OVERLAY_SCRIM_COLOR = Color.argb(140, 0, 0, 0)
    private val PROGRESS_TRACK_COLOR = Color.argb(46, 255, 255, 255)
  }
}
