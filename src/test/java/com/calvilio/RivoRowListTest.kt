package com.calvilio

import android.view.KeyEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RivoRowListTest {
  private val host = StandInReactHost.launch()

  @Test
  fun rowListReportsFocusSelectActionExitAndEnd() {
    val list = host.mount<RivoRowListView>(
      "RivoRowList",
      "rows", JavaOnlyArray.of(
        row("a", "Alpha"),
        row("b", "Bravo", "actionLabel", "Unfollow", "subtitle", "Club"),
        row("c", "Charlie"),
      ),
      "hasTVPreferredFocus", true,
    )
    // Subtitle and actionLabel show after the title, in that order, and only on the row that has
    // them.
    assertEquals(listOf("Alpha", "Bravo", "Club", "Unfollow", "Charlie"), list.shownTexts())

    // Starting from the preferred focus on row a: DOWN reaches b, RIGHT reaches its action, CENTER
    // fires it, LEFT returns, CENTER selects, and then two UP presses reach a and leave the list.
    for (key in intArrayOf(DOWN, RIGHT, CENTER, LEFT, CENTER, UP, UP)) host.press(key)
    // onEndReached comes before any focus event. RIGHT and LEFT each report focus on row b again,
    // because focus stays within that row.
    assertEquals(
      listOf(
        "onEndReached" to emptyMap<String, Any>(), "onRowFocus" to at("a", 0),
        "onRowFocus" to at("b", 1), "onRowFocus" to at("b", 1), "onRowAction" to at("b", 1),
        "onRowFocus" to at("b", 1), "onRowSelect" to at("b", 1),
        // The first UP moves to the top row; its release there is no exit, only the next press's is.
        "onRowFocus" to at("a", 0), "onExitUp" to emptyMap<String, Any>(),
      ),
      host.events(list),
    )
  }

  @Test
  fun focusListPackageRegistersTheRowListWithItsEvents() {
    // single() fails if the package appears twice or makes more than one manager.
    val manager = host.packages.filterIsInstance<RivoFocusListPackage>().single()
      .createViewManagers(host.context).single()
    assertEquals("RivoRowList", manager.name)
    assertEquals(
      setOf("onRowFocus", "onRowSelect", "onRowAction", "onExitUp", "onEndReached"),
      manager.exportedCustomDirectEventTypeConstants!!.keys,
    )
  }

  @Test
  fun malformedRowsFallBackOrAreDroppedAndNullClears() {
    val list = host.mount<RivoRowListView>(
      "RivoRowList",
      "rows", JavaOnlyArray.of(
        "not a row",
        JavaOnlyMap.of("title", "No id"),
        JavaOnlyMap.of("id", 7, "title", "Numeric id"),
        JavaOnlyMap.of("id", "x", "title", 5, "subtitle", "Kept", "actionLabel", true),
        row("y", "Yankee", "actionLabel", "Go"),
      ),
    )
    // The non-map entry, the map without an id and the row with a numeric id are all dropped. Row
    // x keeps its subtitle, but its non-string title shows as empty and its boolean actionLabel
    // shows nothing.
    assertEquals(listOf("", "Kept", "Yankee", "Go"), list.shownTexts())

    // A null rows prop clears the list instead of keeping the last rows.
    host.update(list, "rows", null)
    assertEquals(emptyList<String>(), list.shownTexts())
  }

  @Test
  fun coveredListDropsFocusRequests() {
    val list = host.mount<RivoRowListView>(
      "RivoRowList", "rows", JavaOnlyArray.of(row("a", "Alpha"), row("b", "Bravo")),
      "covered", true,
    )
    // While the list is covered, both the preferred focus and the nonce's target are ignored, and
    // uncovering the list does not replay the nonce.
    host.update(list, "hasTVPreferredFocus", true)
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "b"))
    host.update(list, "covered", false)
    assertEquals(emptyList<Any>(), host.events(list).filter { it.first == "onRowFocus" })

    // The preferred focus asked for while covered was not used up.
    host.update(list, "hasTVPreferredFocus", false)
    host.update(list, "hasTVPreferredFocus", true)
    assertEquals(listOf("onRowFocus" to at("a", 0)), host.events(list).filter { it.first == "onRowFocus" })
  }

  @Test
  fun focusNonceMovesFocusToTargetOncePerNumericValue() {
    val list = host.mount<RivoRowListView>(
      "RivoRowList", "rows", JavaOnlyArray.of(row("a", "Alpha"), row("b", "Bravo"), row("c", "Charlie")),
    )
    // Value 1 moves focus to c; the UP press then moves it to b on its own.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "c"))
    host.press(UP)
    // Value 1 again counts as a repeat and is ignored. The string "2" and a missing value are not
    // numbers and are ignored too. Only the numeric 2 moves focus again, here back to c.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "a"))
    host.update(list, "focusNonce", JavaOnlyMap.of("value", "2", "targetId", "a"))
    host.update(list, "focusNonce", JavaOnlyMap.of("targetId", "a"))
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 2, "targetId", "c"))
    assertEquals(
      listOf("onRowFocus" to at("c", 2), "onRowFocus" to at("b", 1), "onRowFocus" to at("c", 2)),
      host.events(list).filter { it.first == "onRowFocus" },
    )
  }

  @Test
  fun removingTheFocusedRowMovesFocusToItsNeighbour() {
    val list = host.mount<RivoRowListView>(
      "RivoRowList", "rows", JavaOnlyArray.of(row("a", "Alpha"), row("b", "Bravo"), row("c", "Charlie")),
      "hasTVPreferredFocus", true,
    )
    // DOWN puts focus on b, which the update then removes. Focus goes to c, now at index 1, and
    // the focus event carries that new index.
    host.press(DOWN)
    host.update(list, "rows", JavaOnlyArray.of(row("a", "Alpha"), row("c", "Charlie")))
    assertEquals("onRowFocus" to at("c", 1), host.events(list).last())
    // CENTER selecting c shows that c holds real focus, not just that an event named it.
    host.press(CENTER)
    assertEquals("onRowSelect" to at("c", 1), host.events(list).last())
  }

  private fun row(id: String, title: String, vararg more: Any?) = JavaOnlyMap.of("id", id, "title", title, *more)

  /**
   * Indexes are compared as Double because event payloads carry numbers as doubles.
   */
  private fun at(id: String, index: Int) = mapOf("id" to id, "index" to index.toDouble())

  private companion object {
    const val UP = KeyEvent.KEYCODE_DPAD_UP
    const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
    const val LEFT = KeyEvent.KEYCODE_DPAD_LEFT
    const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
    const val CENTER = KeyEvent.KEYCODE_DPAD_CENTER
  }
}
