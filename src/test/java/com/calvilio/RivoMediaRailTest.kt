/*
 * Checks the RivoMediaRail native view, a horizontal row of cards in a RecyclerView that is the
 * rail's first child. Tests mount it with item maps and props, press keys or update props, and
 * compare host.context.events, each tagged with the rail's id, or the laid-out cards. Cards report
 * focus and select with their id and a Double index, and UP and DOWN leave the rail as exit
 * events.
 */
package com.calvilio

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RivoMediaRailTest {
  private val host = StandInReactHost.launch()

  @Test
  fun railReportsFocusSelectAndExitsToJs() {
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items("a", "b", "c"), "hasTVPreferredFocus", true)
    // RIGHT moves from a to b, and CENTER selects b. UP and DOWN then each report an exit with no
    // focus event between them, so focus stays on b.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)

    assertEquals(
      listOf(
        JsEvent("onCardFocus", card("a", 0), rail.id),
        JsEvent("onCardFocus", card("b", 1), rail.id),
        JsEvent("onCardSelect", card("b", 1), rail.id),
        JsEvent("onExitUp", emptyMap<String, Any>(), rail.id),
        JsEvent("onExitDown", emptyMap<String, Any>(), rail.id),
      ),
      host.context.events,
    )
  }

  @Test
  fun malformedEntriesFallBackAndNullItemsEmptyTheRail() {
    // Every field wrongly typed: nothing throws and the id falls back to "".
    val odd = JavaOnlyMap.of(
      "id", 7.0, "kind", true, "title", 3.0, "imageUrl", 1.0, "subtitle", false, "overlayLeft", 2.0,
      "overlayRight", 2.0, "badge", 4.0, "live", "yes", "rating", "8.1", "progressPercent", "50",
      "marked", 1.0, "round", "no",
    )
    val rail = host.mount<RivoMediaRailView>(
      "RivoMediaRail",
      "items", JavaOnlyArray.of("not a card", odd, item("b")),
      "hasTVPreferredFocus", true,
    )
    // RIGHT moves from the fallback card at index 0 to b at index 1.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    // The skipped string shifts the cards down one index.
    assertEquals(listOf(card("", 0), card("b", 1)), host.context.events.map { it.data })

    host.update(rail, "items", null)
    // A null items prop empties the adapter rather than keeping old cards.
    assertEquals(0, recycler(rail).adapter!!.itemCount)
  }

  @Test
  fun focusNonceGrabsFocusOnlyForANewNonZeroValue() {
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items("a", "b"), "focusNonce", 0)
    assertFalse(rail.hasFocus())

    host.update(rail, "focusNonce", 1)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    val outside = host.focusOutside(rail)
    // The repeated 1 is not new, so focus stays on the view outside.
    host.update(rail, "focusNonce", 1)
    assertTrue(outside.isFocused)

    // A new nonce returns focus to the last focused card.
    host.update(rail, "focusNonce", 2)
    assertEquals(listOf(card("a", 0), card("b", 1), card("b", 1)), host.context.events.map { it.data })
  }

  @Test
  fun coveredRailDropsFocusRequests() {
    // Neither hasTVPreferredFocus nor nonce 1 takes focus at mount while covered.
    val rail = host.mount<RivoMediaRailView>(
      "RivoMediaRail",
      "items", items("a", "b"), "covered", true, "hasTVPreferredFocus", true, "focusNonce", 1,
    )
    val outside = host.focusOutside(rail)
    // A covered rail offers no cards to focus search either.
    host.press(KeyEvent.KEYCODE_DPAD_LEFT)
    // This nonce is sent while still covered and so is dropped.
    host.update(rail, "focusNonce", 2)
    // Requests made while covered stay dropped after uncovering.
    host.update(rail, "covered", false)
    // A new items list and a settle after uncovering still bring no focus and no events.
    host.update(rail, "items", items("a", "b", "c"))
    host.settle()

    assertTrue(outside.isFocused)
    assertEquals(emptyList<JsEvent>(), host.context.events)
  }

  @Test
  fun keyUpActsOnlyAfterItsKeyDownOnTheCard() {
    // Clearing removes the focus event from mount, so only key-up effects would show.
    host.mount<RivoMediaRailView>("RivoMediaRail", "items", items("a"), "hasTVPreferredFocus", true)
    host.context.events.clear()
    for (key in intArrayOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
      // Each key arrives as ACTION_UP alone, with no ACTION_DOWN seen before it, so none selects
      // or exits.
      host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }
    host.idle()

    assertEquals(emptyList<JsEvent>(), host.context.events)
  }

  @Test
  fun focusedCardTitleMarquees() {
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items("a", "b"), "hasTVPreferredFocus", true)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    val left = title(rail, 0, "Title a")
    val right = title(rail, 1, "Title b")
    // Only the focused card's title is selected and marquees, and a's title falls back to END
    // ellipsis once focus leaves it.
    assertTrue(right.isSelected)
    assertEquals(TextUtils.TruncateAt.MARQUEE, right.ellipsize)
    assertFalse(left.isSelected)
    assertEquals(TextUtils.TruncateAt.END, left.ellipsize)
  }

  @Test
  fun cardWithoutArtShowsThePlaceholder() {
    // Card a has no imageUrl and b has only whitespace. Both must show the placeholder colour
    // drawable in their single ImageView.
    val rail = host.mount<RivoMediaRailView>(
      "RivoMediaRail",
      "items", JavaOnlyArray.of(item("a"), JavaOnlyMap.of("id", "b", "imageUrl", "   ")),
    )

    for (index in 0..1) {
      val art = cardAt(rail, index).descendants().filterIsInstance<ImageView>().single()
      assertEquals(Color.parseColor("#2C2C33"), (art.drawable as ColorDrawable).color)
    }
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun itemsChangedUnderFocusAreDrawnAndFocusFollows() {
    val ids = ('a'..'r').map(Char::toString)
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items(*ids.toTypedArray()), "hasTVPreferredFocus", true)
    // Seventeen RIGHT presses from a reach r at index 17, the last card.
    repeat(17) { host.press(KeyEvent.KEYCODE_DPAD_RIGHT) }

    // The focused card retitled in place.
    host.update(rail, "items", JavaOnlyArray.from(ids.map { if (it == "r") JavaOnlyMap.of("id", "r", "title", "New r", "kind", "poster") else item(it) }))
    // The focused title being selected shows the card was rebound in place with focus kept on it.
    assertTrue(title(rail, 17, "New r").isSelected)

    // 18 -> 5 with card 17 focused: focus moves to the clamped card 4.
    host.context.events.clear()
    // Shrinking to five cards clamps focus from 17 to 4, and idle lets that focus change run
    // before CENTER.
    host.update(rail, "items", items("a", "b", "c", "d", "e"))
    host.idle()
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    // Exactly five card views remain, none left over from the longer list.
    assertEquals(5, recycler(rail).childCount)
    assertEquals(listOf(JsEvent("onCardFocus", card("e", 4), rail.id), JsEvent("onCardSelect", card("e", 4), rail.id)), host.context.events)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun bandHeightAndInsetChangedAfterMountAreLaidOut() {
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items("a", "b"))
    // A bandHeight of 120 sets the RecyclerView height to 120, and contentInset 40 moves the first
    // card's left edge to 40, both without remounting.
    host.update(rail, "bandHeight", 120)
    assertEquals(120, recycler(rail).height)
    host.update(rail, "contentInset", 40)
    assertEquals(40, cardAt(rail, 0).left)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun focusNonceReachesACardScrolledOffScreen() {
    val ids = (0 until 20).map { "m$it" }
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", items(*ids.toTypedArray()), "hasTVPreferredFocus", true)
    // Fifteen RIGHT presses end on m15, which the nonce must bring back after the scroll has moved
    // it off screen.
    repeat(15) { host.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
    host.focusOutside(rail)
    // Scrolled back to the start, as a touch would, while focus is elsewhere.
    recycler(rail).scrollBy(-100_000, 0)
    host.update(rail, "focusNonce", 1)
    host.settle()
    assertTrue(rail.hasFocus())
    assertEquals(JsEvent("onCardFocus", card("m15", 15), rail.id), host.context.events.last())
  }

  /**
   * Every card is a poster titled "Title " plus its id, which the title lookups rely on.
   */
  private fun item(id: String) = JavaOnlyMap.of("id", id, "title", "Title $id", "kind", "poster")

  private fun items(vararg ids: String) = JavaOnlyArray.from(ids.map(::item))

  /**
   * index is a Double to match the event data.
   */
  private fun card(id: String, index: Int) = mapOf("id" to id, "index" to index.toDouble())

  private fun recycler(rail: RivoMediaRailView) = rail.getChildAt(0) as RecyclerView

  private fun cardAt(rail: RivoMediaRailView, index: Int) = recycler(rail).findViewHolderForAdapterPosition(index)!!.itemView

  /**
   * Fails unless exactly one TextView in the card carries the given text.
   */
  private fun title(rail: RivoMediaRailView, index: Int, text: String) = cardAt(rail, index).texts().single { it.text == text }
}

/**
 * Collects every TextView under a view. It is private to this file and serves the title lookups.
 */
private fun View.texts(): List<TextView> = descendants().filterIsInstance<TextView>()
