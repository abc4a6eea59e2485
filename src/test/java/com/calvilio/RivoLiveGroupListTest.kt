/*
 * Checks the RivoLiveGroupList native view. A versioned rowSet of group rows, which may include
 * divider rows, is mounted and then driven by keys and prop updates. host.events(list) gives the
 * name and data pairs sent for this view, and row views are read by child position following the
 * pin, label, lock, count layout.
 */
package com.calvilio

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RivoLiveGroupListTest {
  private val host = StandInReactHost.launch()

  @Test
  fun groupsAreFocusedAndSelectedByKeys() {
    // The divider still holds an index, so news is index 2 even though it is the second group.
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", rowSet(1, group("all", "All", 120.0), JavaOnlyMap.of("id", "d1", "divider", true), group("news", "News", 8.0)),
      "activeId", "news",
      "hasTVPreferredFocus", true,
    )
    host.settle()
    // Focus starts on the active group; up steps over the divider, which never takes focus.
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    assertEquals(
      listOf(
        "onRowFocus" to mapOf("id" to "news", "index" to 2.0),
        "onRowFocus" to mapOf("id" to "all", "index" to 0.0),
        "onRowSelect" to mapOf("id" to "all", "index" to 0.0),
      ),
      host.events(list),
    )
  }

  @Test
  fun wrongTypedOrMissingFieldsFallBackOrAreDropped() {
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", JavaOnlyMap.of("version", 1.0, "rows", JavaOnlyArray.of(
        "junk", JavaOnlyMap.of("id", "all", "count", "12"), group("news", "News", 8.0),
      )),
      "hasTVPreferredFocus", true,
    )
    host.settle()
    // "junk" is skipped, so the group whose count is a string becomes index 0 and, with no
    // activeId, takes the preferred focus.
    assertEquals(listOf("onRowFocus" to mapOf("id" to "all", "index" to 0.0)), host.events(list))
    // A count that is not a number is hidden; a missing label is empty.
    assertEquals(listOf("", View.GONE), label(list, 0).text.toString().let { listOf(it, count(list, 0).visibility) })
    // A numeric count of 8.0 shows as "8", with no decimal part.
    assertEquals(listOf("8", View.VISIBLE), count(list, 1).let { listOf(it.text.toString(), it.visibility) })
  }

  @Test
  fun setsWithoutRowsClearAndTakenVersionsAreSkipped() {
    val list = host.mount<RivoLiveGroupListView>("RivoLiveGroupList", "rowSet", rowSet(1, group("all", "All", 1.0)))
    // Version 1 again is ignored, so the second group never appears, and the version 2 map without
    // rows empties the list.
    host.update(list, "rowSet", rowSet(1, group("all", "All", 1.0), group("news", "News", 2.0)))
    assertEquals(1, recycler(list).adapter!!.itemCount)
    host.update(list, "rowSet", JavaOnlyMap.of("version", 2.0))
    assertEquals(0, recycler(list).adapter!!.itemCount)
  }

  @Test
  fun coveredDropsFocusRequests() {
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", rowSet(1, group("all", "All", 1.0), group("news", "News", 2.0)),
      "covered", true,
    )
    // This nonce is dropped while covered and, as the empty event list shows, is not replayed when
    // covered turns false.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1.0, "targetId", "news"))
    host.settle()
    host.update(list, "covered", false)
    host.settle()
    assertEquals(emptyList<Any>(), host.events(list))
    // Uncovered, a new nonce is taken and its target focused.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 2.0, "targetId", "news"))
    host.settle()
    // Value 2 differs from the dropped 1, and news sits at index 1 in this set.
    assertEquals(listOf("onRowFocus" to mapOf("id" to "news", "index" to 1.0)), host.events(list))
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun focusNonceReachesAGroupOffScreen() {
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", rowSet(1, *(1..30).map { group("g$it", "Group $it", 1.0) }.toTypedArray()),
      "activeId", "g30",
      "hasTVPreferredFocus", true,
    )
    host.settle()
    // activeId g30 starts focus at the far end, so g2 is off screen when the nonce names it.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1.0, "targetId", "g2"))
    host.settle()
    assertEquals("onRowFocus" to mapOf("id" to "g2", "index" to 1.0), host.events(list).last())
  }

  @Test
  fun aRowSetWithoutTheFocusedGroupGivesFocusBack() {
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", rowSet(1, group("a", "A", 1.0), group("b", "B", 1.0), group("c", "C", 1.0)),
      "activeId", "b",
      "hasTVPreferredFocus", true,
    )
    host.settle()
    // Clearing drops the initial focus event so that only what follows the new rowSet is counted.
    host.context.events.clear()
    // Version 2 no longer holds the focused b. Exactly one onRowFocus follows, and focus stays
    // inside the list.
    host.update(list, "rowSet", rowSet(2, group("a", "A", 1.0), group("c", "C", 1.0)))
    host.settle()
    assertEquals(listOf("onRowFocus"), host.events(list).map { it.first })
    assertNotNull(list.findFocus())
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun activeChangeReachesRowsHeldOffScreen() {
    val list = host.mount<RivoLiveGroupListView>(
      "RivoLiveGroupList",
      "rowSet", rowSet(1, *(1..30).map { group("g$it", "Group $it", 1.0) }.toTypedArray()),
      "activeId", "g1",
    )
    // Rows 0 and 1 are off screen when activeId changes, and must show the new active colour once
    // scrolled back.
    recycler(list).scrollBy(0, 100_000)
    host.update(list, "activeId", "g2")
    recycler(list).scrollBy(0, -100_000)
    assertEquals(listOf(Color.parseColor("#F5F5F7"), Color.parseColor("#E8B44A")), listOf(0, 1).map { label(list, it).currentTextColor })
  }

  /**
   * count is a Double, so a well-formed count takes the numeric path seen in the fallback test.
   */
  private fun group(id: String, label: String, count: Double) = JavaOnlyMap.of("id", id, "label", label, "count", count)

  private fun rowSet(version: Int, vararg rows: JavaOnlyMap) =
    JavaOnlyMap.of("version", version.toDouble(), "rows", JavaOnlyArray.from(rows.toList()))

  private fun recycler(list: RivoLiveGroupListView) = list.getChildAt(0) as RecyclerView

  // A group row: pin, label, lock, count.
  private fun row(list: RivoLiveGroupListView, position: Int) =
    recycler(list).findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup

  private fun label(list: RivoLiveGroupListView, position: Int) = row(list, position).getChildAt(1) as TextView

  private fun count(list: RivoLiveGroupListView, position: Int) = row(list, position).getChildAt(3) as TextView
}
