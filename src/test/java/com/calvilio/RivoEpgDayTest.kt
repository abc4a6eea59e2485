/*
 * Tests the day guide view, which pairs a date rail with a programme list and takes versioned
 * daySet and rowSet props. The tests find children by position: child 0 is the date rail, child 1
 * the programme RecyclerView and child 3 the empty-state label. Within each programme row, child 1
 * is the glyph and child 2 the title. Tests push focusNonce maps with a numeric value and an
 * optional target ("now" or "dates"), call settle(), and compare the recorded events, whose
 * numbers are Doubles. mountDay() supplies a two-day daySet so tests only need to give rows.
 */
package com.calvilio

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The date rail only shows when the view is at least 342dp wide, so these run on a TV-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class RivoEpgDayTest {
  private val host = StandInReactHost.launch()

  @Test
  fun programmesAndDatesAreDrivenByKeys() {
    // The nonce with target now focuses the now row, p2 at index 1. The pane reports gaining focus
    // before that.
    val epg = mountDay(
      "rowSet", rowSet(1, now = 1, programme("p1", "Morning"), programme("p2", "Match", flag = true), programme("p3", "Late")),
      "focusNonce", JavaOnlyMap.of("value", 1.0, "target", "now"),
    )
    host.settle()
    // Down moves to p3 and Center selects it. Right then leaves the list for the date rail, which
    // focuses the selected day, offset 0.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    assertEquals(
      listOf(
        "onPaneFocusChanged" to mapOf("focused" to true),
        "onProgrammeFocus" to mapOf("id" to "p2", "index" to 1.0),
        "onProgrammeFocus" to mapOf("id" to "p3", "index" to 2.0),
        "onProgrammeSelect" to mapOf("id" to "p3", "index" to 2.0),
        "onDayFocus" to mapOf("offset" to 0.0),
      ),
      host.events(epg),
    )
    // The row flagged live carries the glyph; the others do not.
    assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { glyph(epg, it).visibility })
  }

  @Test
  fun wrongTypedOrMissingFieldsFallBackOrAreDropped() {
    val epg = host.mount<RivoEpgDayView>(
      "RivoEpgDay",
      // No selectedOffset: offset 0 is selected. Offsets that are missing or not numbers become 0.
      "daySet", JavaOnlyMap.of("version", 1.0, "days", JavaOnlyArray.of(
        "junk", JavaOnlyMap.of("label", "Today"), JavaOnlyMap.of("offset", "1", "label", "Bad"), JavaOnlyMap.of("offset", 2.0),
      )),
      "rowSet", JavaOnlyMap.of("version", 1.0, "rows", JavaOnlyArray.of(JavaOnlyMap.of("id", "p1"), 7.0)),
      "focusNonce", JavaOnlyMap.of("value", 1.0, "target", "dates"),
    )
    // Target dates focuses the selected day, offset 0 (Today). The string entry is dropped,
    // leaving three days: Today, Bad (its string offset read as 0) and one with no label.
    host.settle()
    // Two Downs walk the rail: Bad reports offset 0, and the unlabelled day reports offset 2.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    assertEquals(listOf("Today", "Bad", ""), (0..2).map { (dates(epg).getChildAt(it) as TextView).text.toString() })
    assertEquals(listOf(0.0, 0.0, 2.0), host.events(epg).filter { it.first == "onDayFocus" }.map { it.second["offset"] })
    // The number in rows is dropped, leaving one row whose missing title shows as "".
    assertEquals(1, list(epg).adapter!!.itemCount)
    assertEquals("", title(epg, 0).text.toString())
  }

  @Test
  fun setsWithoutTheirArraysClear() {
    // selected = 1 makes Tomorrow the selected day. A nonce with no target puts focus in the
    // programme list.
    val epg = mountDay(
      "rowSet", rowSet(1, now = 0, programme("p1", "Morning")),
      "noProgrammeLabel", "No programmes",
      "focusNonce", JavaOnlyMap.of("value", 1.0),
      selected = 1,
    )
    host.settle()
    // Version 2 with no rows clears the list and shows the noProgrammeLabel text in the
    // empty-state label.
    host.update(epg, "rowSet", JavaOnlyMap.of("version", 2.0))
    host.settle()
    assertEquals(0, list(epg).adapter!!.itemCount)
    val empty = epg.getChildAt(3) as TextView
    assertEquals(listOf(View.VISIBLE, "No programmes"), listOf(empty.visibility, empty.text.toString()))
    // Focus that was in the emptied list goes to the selected date.
    assertEquals("onDayFocus" to mapOf("offset" to 1.0), host.events(epg).last())

    // A daySet with no days likewise empties the rail.
    host.update(epg, "daySet", JavaOnlyMap.of("version", 2.0))
    assertEquals(0, dates(epg).childCount)
  }

  @Test
  fun setsWithAVersionAlreadyTakenAreSkipped() {
    // mountDay gives both sets version 1, so the two updates below reuse a taken version and
    // change nothing.
    val epg = mountDay("rowSet", rowSet(1, now = 0, programme("p1", "Morning")))
    host.update(epg, "daySet", JavaOnlyMap.of("version", 1.0, "days", JavaOnlyArray.of(day(0, "Other"))))
    host.update(epg, "rowSet", rowSet(1, now = 0, programme("p9", "Other"), programme("p8", "More")))
    assertEquals(listOf("Today", "Tomorrow"), (0..1).map { (dates(epg).getChildAt(it) as TextView).text.toString() })
    assertEquals(1, list(epg).adapter!!.itemCount)
    assertEquals("Morning", title(epg, 0).text.toString())
  }

  @Test
  fun coveredDropsFocusRequests() {
    val epg = mountDay("rowSet", rowSet(1, now = 0, programme("p1", "Morning")), "covered", true)
    // The nonce arrives while covered. The later uncover does not replay it, and no pane focus is
    // reported either.
    host.update(epg, "focusNonce", JavaOnlyMap.of("value", 1.0, "target", "now"))
    host.settle()
    host.update(epg, "covered", false)
    host.settle()
    assertEquals(emptyList<Pair<String, Map<String, Any?>>>(), host.events(epg))
  }

  @Test
  fun exitsFireOnKeyUpOnlyAfterTheirKeyDown() {
    // A nonce with no target focuses p1 in the list.
    val epg = mountDay(
      "rowSet", rowSet(1, now = 0, programme("p1", "Morning")),
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // Right on a row moves focus to the date; its key-up there is not an exit.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    assertEquals("onDayFocus", host.events(epg).last().first)
    // A fresh key-down and key-up on the date form a full press there. Its release is reported as
    // onExitRight.
    host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    host.idle()
    assertEquals("onDayFocus", host.events(epg).last().first)
    host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
    host.idle()
    assertEquals("onExitRight" to emptyMap<String, Any?>(), host.events(epg).last())
  }

  @Test
  fun focusRequestsForRowsOffScreenArrive() {
    // Forty rows with the now row at 37, far down the list.
    val epg = mountDay(
      "rowSet", rowSet(1, now = 37, *(0..39).map { programme("p$it", "Show $it") }.toTypedArray()),
      "focusNonce", JavaOnlyMap.of("value", 1.0, "target", "now"),
    )
    host.settle()
    // To the date rail; a new day scrolls the list to its now row, far from the remembered row.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    // Version 2 brings new ids with now at 3, while the remembered list row is still 37.
    host.update(epg, "rowSet", rowSet(2, now = 3, *(0..39).map { programme("q$it", "Show $it") }.toTypedArray()))
    host.settle()
    // Left back into the list returns to the remembered index 37, which is now q37.
    host.press(KeyEvent.KEYCODE_DPAD_LEFT)
    host.settle()
    // A new nonce with target now must reach q3, which is off screen while the list shows row 37.
    host.update(epg, "focusNonce", JavaOnlyMap.of("value", 2.0, "target", "now"))
    host.settle()

    val focuses = host.events(epg).filter { it.first == "onProgrammeFocus" }.map { it.second }
    assertEquals(listOf(mapOf("id" to "p37", "index" to 37.0), mapOf("id" to "q37", "index" to 37.0), mapOf("id" to "q3", "index" to 3.0)), focuses)
  }

  /**
   * Extra props follow the daySet. selected becomes selectedOffset, and the daySet starts at
   * version 1.
   */
  private fun mountDay(vararg props: Any?, selected: Int = 0): RivoEpgDayView = host.mount(
    "RivoEpgDay",
    "daySet", JavaOnlyMap.of(
      "version", 1.0, "selectedOffset", selected.toDouble(), "days", JavaOnlyArray.of(day(0, "Today"), day(1, "Tomorrow")),
    ),
    *props,
  )

  private fun day(offset: Int, label: String) = JavaOnlyMap.of("offset", offset.toDouble(), "label", label)

  private fun programme(id: String, title: String, flag: Boolean = false) =
    JavaOnlyMap.of("id", id, "title", title, "meta", "20:00", "flag", flag)

  /**
   * nowIndex is the row that a focusNonce with target now lands on.
   */
  private fun rowSet(version: Int, now: Int, vararg rows: JavaOnlyMap) =
    JavaOnlyMap.of("version", version.toDouble(), "nowIndex", now.toDouble(), "rows", JavaOnlyArray.from(rows.toList()))

  private fun dates(epg: RivoEpgDayView) = epg.getChildAt(0) as ViewGroup

  private fun list(epg: RivoEpgDayView) = epg.getChildAt(1) as RecyclerView

  // A programme row: time, glyph, title, gold dot.
  private fun row(epg: RivoEpgDayView, position: Int) =
    list(epg).findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup

  private fun glyph(epg: RivoEpgDayView, position: Int) = row(epg, position).getChildAt(1)

  private fun title(epg: RivoEpgDayView, position: Int) = row(epg, position).getChildAt(2) as TextView
}
