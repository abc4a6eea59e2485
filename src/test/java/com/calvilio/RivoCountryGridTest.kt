package com.calvilio

import android.view.KeyEvent
import android.view.View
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
class RivoCountryGridTest {
  /**
   * JUnit makes a new test instance per method, so each test gets its own host and an empty event
   * list.
   */
  private val host = StandInReactHost.launch()

  @Test
  fun gridReportsFocusSelectAndExitUpToJs() {
    // Five cells in three columns give rows a-b-c and d-e. Preferred focus puts first focus on a,
    // which is recorded as the first event.
    val grid = host.mount<RivoCountryGridView>(
      "RivoCountryGrid", "items", cells("a", "b", "c", "d", "e"), "columns", 3, "hasTVPreferredFocus", true,
    )
    // Two Rights walk a to b to c along the first row, and each move fires onCardFocus.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    // Nothing below "c": Down lands on the last card.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    // Center on the focused card fires onCardSelect with the same payload as that card's focus
    // event.
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    // From e (row 1, column 1), Up goes to b in column 1. A second Up from the top row has no
    // target, so it is reported as onExitUp instead of a focus.
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    host.press(KeyEvent.KEYCODE_DPAD_UP)

    assertEquals(
      listOf(
        JsEvent("onCardFocus", card("a", 0), grid.id),
        JsEvent("onCardFocus", card("b", 1), grid.id),
        JsEvent("onCardFocus", card("c", 2), grid.id),
        JsEvent("onCardFocus", card("e", 4), grid.id),
        JsEvent("onCardSelect", card("e", 4), grid.id),
        JsEvent("onCardFocus", card("b", 1), grid.id),
        JsEvent("onExitUp", emptyMap<String, Any>(), grid.id),
      ),
      host.context.events,
    )
  }

  @Test
  fun cellWithLogoShowsCrestAndOthersTheirFlag() {
    // Only cell b carries a logoUrl, so the two cells cover both branches of the flag-versus-crest
    // choice.
    val grid = host.mount<RivoCountryGridView>(
      "RivoCountryGrid",
      "items", JavaOnlyArray.of(cell("a"), JavaOnlyMap.of("id", "b", "flag", "Flag b", "logoUrl", "https://img.test/b.png")),
    )

    // single{} fails unless exactly one matching view exists, so each cell holds one flag text and
    // one crest view, and only their visibility differs.
    val plain = cellAt(grid, 0).descendants()
    assertEquals(View.VISIBLE, plain.single { it is TextView && it.text == "Flag a" }.visibility)
    assertEquals(View.GONE, plain.single { it is RivoRailCrestView }.visibility)
    val crested = cellAt(grid, 1).descendants()
    assertEquals(View.GONE, crested.single { it is TextView && it.text == "Flag b" }.visibility)
    assertEquals(View.VISIBLE, crested.single { it is RivoRailCrestView }.visibility)
  }

  @Test
  fun malformedEntriesFallBackAndNullItemsClearTheGrid() {
    // Wrongly typed fields read as missing: nothing throws and the id falls back to "".
    val odd = JavaOnlyMap.of("id", 5.0, "flag", true, "name", 1.0, "countLabel", 2.0, "bucket", "true", "logoUrl", 3.0)
    val grid = host.mount<RivoCountryGridView>(
      "RivoCountryGrid", "items", JavaOnlyArray.of("not a cell", odd, cell("b")), "hasTVPreferredFocus", true,
    )
    // Preferred focus records the odd map as card("", 0), and one Right records b. Those are the
    // two events checked below.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    // The skipped string shifts the cells down one index.
    assertEquals(listOf(card("", 0), card("b", 1)), host.context.events.map { it.data })

    // A null items prop empties the adapter instead of keeping the old cells.
    host.update(grid, "items", null)
    assertEquals(0, recycler(grid).adapter!!.itemCount)
  }

  @Test
  fun focusNonceGrabsFocusOnlyForANewNonZeroValue() {
    // A focusNonce of 0 at mount takes no focus; only a nonzero value counts.
    val grid = host.mount<RivoCountryGridView>("RivoCountryGrid", "items", cells("a", "b"), "focusNonce", 0)
    assertFalse(grid.hasFocus())

    // Nonce 1 is new and nonzero, so the grid focuses card a. The Right after it moves to b.
    host.update(grid, "focusNonce", 1)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    val outside = host.focusOutside(grid)
    // With focus now outside, sending nonce 1 again must leave it there, because the value has not
    // changed.
    host.update(grid, "focusNonce", 1)
    assertTrue(outside.isFocused)

    // A new nonce returns focus to the last focused card.
    host.update(grid, "focusNonce", 2)
    // The three events are a from nonce 1, b from Right, and b again from nonce 2. The repeated 1
    // adds nothing.
    assertEquals(listOf(card("a", 0), card("b", 1), card("b", 1)), host.context.events.map { it.data })
  }

  @Test
  fun coveredGridDropsFocusRequests() {
    // Covered is set at mount together with both focus requests, and the later new nonce is
    // dropped as well.
    val grid = host.mount<RivoCountryGridView>(
      "RivoCountryGrid", "items", cells("a", "b"), "covered", true, "hasTVPreferredFocus", true, "focusNonce", 1,
    )
    host.update(grid, "focusNonce", 2)

    assertFalse(grid.hasFocus())
    assertEquals(emptyList<JsEvent>(), host.context.events)
  }

  @Test
  fun exitUpFiresOnlyAfterItsKeyDownOnTheCard() {
    host.mount<RivoCountryGridView>("RivoCountryGrid", "items", cells("a"), "hasTVPreferredFocus", true)
    // Mounting with preferred focus records a focus event. Clearing the list leaves only what the
    // key-up below might cause.
    host.context.events.clear()
    // A lone ACTION_UP with no ACTION_DOWN before it must not produce onExitUp, even though a is
    // in the top row.
    host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
    host.idle()

    assertEquals(emptyList<JsEvent>(), host.context.events)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun columnsChangedAfterMountAreLaidOut() {
    val grid = host.mount<RivoCountryGridView>("RivoCountryGrid", "items", cells("a", "b", "c", "d", "e", "f", "g", "h"), "columns", 4)
    // Eight cells in four columns put d on the first row. After the switch to three columns, d
    // (index 3) must start the second row, so it shares a's left edge.
    host.update(grid, "columns", 3)
    assertEquals(cellAt(grid, 0).left, cellAt(grid, 3).left)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun focusNonceReachesACardScrolledOffScreen() {
    val grid = host.mount<RivoCountryGridView>(
      "RivoCountryGrid", "items", cells(*Array(40) { "c$it" }), "hasTVPreferredFocus", true,
    )
    // The expected c35 after seven Downs from c0 implies five columns by default: 7 × 5 = 35.
    repeat(7) { host.press(KeyEvent.KEYCODE_DPAD_DOWN) }
    host.focusOutside(grid)
    // Scrolled back to the top, as a touch would, while focus is elsewhere.
    recycler(grid).scrollBy(0, -100_000)
    // The nonce must return focus to c35, whose row is far off screen after the scroll back to the
    // top.
    host.update(grid, "focusNonce", 1)
    host.settle()
    assertTrue(grid.hasFocus())
    assertEquals(JsEvent("onCardFocus", card("c35", 35), grid.id), host.context.events.last())
  }

  private fun cell(id: String) = JavaOnlyMap.of("id", id, "flag", "Flag $id", "name", "Name $id", "countLabel", "3 leagues")

  private fun cells(vararg ids: String) = JavaOnlyArray.from(ids.map(::cell))

  /**
   * The index is a Double because the recorded payloads hold it that way, and a boxed Int would
   * not equal it.
   */
  private fun card(id: String, index: Int) = mapOf("id" to id, "index" to index.toDouble())

  private fun recycler(grid: RivoCountryGridView) = grid.getChildAt(0) as RecyclerView

  /**
   * !! fails the test when no view holder is bound at that position.
   */
  private fun cellAt(grid: RivoCountryGridView, index: Int) = recycler(grid).findViewHolderForAdapterPosition(index)!!.itemView
}
