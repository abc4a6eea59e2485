/*
 * Drives the RivoFocusGrid native view through the host. Each test mounts it with props given as
 * alternating name and value pairs, presses D-pad keys or updates props, then checks the events
 * sent to JS in host.context.events or the cells of the grid's RecyclerView, its first child.
 * Focus, select and paging events carry the cell id and a Double index.
 */
package com.calvilio

import android.text.TextUtils
import android.view.KeyEvent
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
class RivoFocusGridTest {
  /**
   * JUnit builds a new instance for every test method, so each test gets its own host and an empty
   * event list.
   */
  private val host = StandInReactHost.launch()

  @Test
  fun gridReportsFocusSelectAndExitLeftToJs() {
    val grid = host.mount<RivoFocusGridView>(
      "RivoFocusGrid", "items", posters(6), "columns", 3, "hasTVPreferredFocus", true,
    )
    // With three columns and focus on cell 0, RIGHT goes to 1, DOWN adds a row to reach 4, CENTER
    // selects 4, LEFT goes to 3, and LEFT again from column 0 leaves the grid as onExitLeft rather
    // than as a focus event.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    host.press(KeyEvent.KEYCODE_DPAD_LEFT)
    host.press(KeyEvent.KEYCODE_DPAD_LEFT)

    // onNeedMore comes before any focus event, so a six-item list asks for more as soon as it is
    // mounted.
    assertEquals(
      listOf(
        JsEvent("onNeedMore", emptyMap<String, Any>(), grid.id),
        JsEvent("onCellFocus", cell(0), grid.id),
        JsEvent("onCellFocus", cell(1), grid.id),
        JsEvent("onCellFocus", cell(4), grid.id),
        JsEvent("onCellSelect", cell(4), grid.id),
        JsEvent("onCellFocus", cell(3), grid.id),
        JsEvent("onExitLeft", emptyMap<String, Any>(), grid.id),
      ),
      host.context.events,
    )
  }

  @Test
  fun focusedCellTitleMarquees() {
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(2), "columns", 3, "hasTVPreferredFocus", true)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    val left = title(grid, 0)
    val right = title(grid, 1)
    // Only the focused cell's title is selected and set to marquee, while the other keeps END
    // ellipsis, so focus leaving a cell has to reset both.
    assertTrue(right.isSelected)
    assertEquals(TextUtils.TruncateAt.MARQUEE, right.ellipsize)
    assertFalse(left.isSelected)
    assertEquals(TextUtils.TruncateAt.END, left.ellipsize)
  }

  @Test
  fun needMoreFiresOnceNearTheEndOfEachList() {
    // The last laid-out cell of a long list is far from its end.
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(300), "columns", 3)
    // The 300-item mount sends no onNeedMore, and the six-item and nine-item lists each send one.
    // The DOWN press inside the six-item list adds none, giving 2.
    host.update(grid, "items", posters(6), "hasTVPreferredFocus", true)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.update(grid, "items", posters(9))

    assertEquals(2, host.context.events.count { it.name == "onNeedMore" })
  }

  @Test
  fun blockFocusDropsFocusUntilUnblocked() {
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(3), "columns", 3, "hasTVPreferredFocus", true)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    host.update(grid, "blockFocus", true)
    // RIGHT first moves focus to cell 1, the cell that unblocking is expected to restore.
    assertFalse(grid.hasFocus())

    // Unblocking gives focus back to the last focused cell.
    host.update(grid, "blockFocus", false)
    assertEquals(listOf(cell(0), cell(1), cell(1)), focusEvents())
  }

  @Test
  fun malformedEntriesFallBackAndNullItemsClearTheGrid() {
    val grid = host.mount<RivoFocusGridView>(
      "RivoFocusGrid",
      "items", JavaOnlyArray.of(
        "not a poster",
        JavaOnlyMap.of("id", null, "title", null, "posterUrl", null, "badge", null, "rating", "8.1"),
        JavaOnlyMap.of("title", "No id"),
      ),
      "hasTVPreferredFocus", true,
    )
    // The null-laden map and the map with no id both yield id "", and the string rating is taken
    // without throwing.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    // The skipped string shifts the cells down one index.
    assertEquals(listOf(mapOf("id" to "", "index" to 0.0), mapOf("id" to "", "index" to 1.0)), focusEvents())

    host.update(grid, "items", null)
    // A null items prop empties the adapter rather than keeping the previous cells.
    assertEquals(0, recycler(grid).adapter!!.itemCount)
  }

  @Test
  fun focusNonceGrabsFocusOnlyForANewNonZeroValue() {
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(3), "columns", 3, "focusNonce", 0)
    assertFalse(grid.hasFocus())

    host.update(grid, "focusNonce", 1)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    val outside = host.focusOutside(grid)
    // Repeating the value 1 after focus went outside must not pull focus back.
    host.update(grid, "focusNonce", 1)
    assertTrue(outside.isFocused)

    // A new nonce returns focus to the last focused cell.
    host.update(grid, "focusNonce", 2)
    assertEquals(listOf(cell(0), cell(1), cell(1)), focusEvents())
  }

  @Test
  fun coveredGridDropsFocusRequests() {
    val grid = host.mount<RivoFocusGridView>(
      "RivoFocusGrid", "items", posters(3), "covered", true, "hasTVPreferredFocus", true, "focusNonce", 1,
    )
    // Neither hasTVPreferredFocus nor either nonce takes focus while covered, so no onCellFocus is
    // sent at all.
    host.update(grid, "focusNonce", 2)

    assertFalse(grid.hasFocus())
    assertEquals(emptyList<Any>(), focusEvents())
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun columnsChangedAfterMountAreLaidOut() {
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(12), "columns", 4)
    host.update(grid, "columns", 3)
    // After columns goes from 4 to 3, cell 3 starts the second row and shares cell 0's left edge;
    // with 5 columns, cell 5 does.
    assertEquals(cellLeft(grid, 0), cellLeft(grid, 3))
    host.update(grid, "columns", 5)
    assertEquals(cellLeft(grid, 0), cellLeft(grid, 5))
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun focusNonceReachesACellScrolledOffScreen() {
    val grid = host.mount<RivoFocusGridView>("RivoFocusGrid", "items", posters(80), "hasTVPreferredFocus", true)
    // Six DOWN presses from cell 0 end on cell 42, the cell the last assertion expects focus to
    // return to.
    repeat(6) { host.press(KeyEvent.KEYCODE_DPAD_DOWN) }
    host.focusOutside(grid)
    // Scrolled back to the top, as a touch would, while focus is elsewhere.
    recycler(grid).scrollBy(0, -100_000)
    host.update(grid, "focusNonce", 1)
    host.settle()
    assertTrue(grid.hasFocus())
    assertEquals(cell(42), focusEvents().last())
  }

  private fun posters(count: Int) = JavaOnlyArray.from((0 until count).map { JavaOnlyMap.of("id", "p$it", "title", "Title $it") })

  /**
   * Indexes are Doubles to match the event data, since an Int would not compare equal.
   */
  private fun cell(index: Int) = mapOf("id" to "p$index", "index" to index.toDouble())

  private fun focusEvents() = host.context.events.filter { it.name == "onCellFocus" }.map { it.data }

  private fun recycler(grid: RivoFocusGridView) = grid.getChildAt(0) as RecyclerView

  /**
   * findViewHolderForAdapterPosition returns null for a cell that is not laid out, so the !! fails
   * the test when the cell is off screen.
   */
  private fun cellLeft(grid: RivoFocusGridView, index: Int) = recycler(grid).findViewHolderForAdapterPosition(index)!!.itemView.left

  private fun title(grid: RivoFocusGridView, index: Int) =
    recycler(grid).findViewHolderForAdapterPosition(index)!!.itemView.descendants().filterIsInstance<TextView>().single { it.text == "Title $index" }
}
