/*
 * Tests the fixture board, a single list of league headers, date headers and fixture rows read
 * from a rows array. A fixture with bellVisible has a bell beside its main cell, and Right and
 * Left move between the two. Center fires onRowSelect or onBellSelect depending on which one has
 * focus. Tests check the texts shown, counts of the custom crest, glyph, chevron and bell views,
 * and the events recorded for key presses. Row payloads come from at() with a Double index.
 */
package com.calvilio

import android.view.KeyEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RivoFixtureBoardTest {
  private val host = StandInReactHost.launch()

  @Test
  fun boardShowsRowsAndReportsFocusSelectBellAndExit() {
    // Row 0 is a selectable league with a logo and count, and row 1 is a date-level header. Row 2
    // is a two-team fixture with a bell, and row 3 a single-entrant fixture.
    val board = host.mount<RivoFixtureBoardView>(
      "RivoFixtureBoard",
      "rows", JavaOnlyArray.of(
        JavaOnlyMap.of(
          "kind", "league", "id", "pl", "title", "Premier League", "logoUrl", "http://img/pl.png",
          "count", 2, "selectable", true,
        ),
        JavaOnlyMap.of("kind", "league", "level", "date", "id", "d1", "title", "Sat 12 Apr"),
        JavaOnlyMap.of(
          "kind", "fixture", "id", "f1", "homeTeam", "Arsenal", "awayTeam", "Chelsea",
          "homeLogo", "http://img/ars.png", "awayLogo", "http://img/che.png",
          "big", "20:00", "sub", "Live", "subTone", "live", "bellVisible", true,
        ),
        JavaOnlyMap.of("kind", "fixture", "id", "f2", "single", true, "sport", "Formula 1", "homeTeam", "Monaco GP", "big", "14:00"),
      ),
      "hasTVPreferredFocus", true,
    )
    // League and date titles show in upper case. f1 reads home team, time, status, then away team.
    assertEquals(
      listOf("PREMIER LEAGUE", "2", "SAT 12 APR", "Arsenal", "20:00", "Live", "Chelsea", "Monaco GP", "14:00"),
      board.shownTexts(),
    )
    // Crests: league, home and away of f1; the single f2 shows its sport glyph. One chevron, one bell.
    assertEquals(
      listOf(3, 1, 1, 1),
      listOf(RivoFxCrestView::class, RivoFxSportGlyphView::class, RivoFxChevronView::class, RivoFxBellGlyphView::class)
        .map { board.count(it.java) },
    )

    // Down skips the date header to f1, and Right moves to the bell, which also reports onRowFocus
    // for f1. Center fires onBellSelect, Left returns to the main cell (f1 again), and Center
    // selects the row.
    for (key in intArrayOf(DOWN, RIGHT, CENTER, LEFT, CENTER, UP, UP)) host.press(key)
    assertEquals(
      listOf(
        "onRowFocus" to at("pl", 0), "onRowFocus" to at("f1", 2), "onRowFocus" to at("f1", 2),
        "onBellSelect" to at("f1", 2), "onRowFocus" to at("f1", 2), "onRowSelect" to at("f1", 2),
        // The first UP moves to the top row; its release there is no exit, only the next press's is.
        "onRowFocus" to at("pl", 0), "onExitUp" to emptyMap<String, Any>(),
      ),
      host.events(board),
    )
  }

  @Test
  fun malformedRowsFallBackOrAreSkippedAndNullClears() {
    // The string count "3" shows as "0", and the string row is dropped, which shifts the fixture
    // to index 1.
    val board = host.mount<RivoFixtureBoardView>(
      "RivoFixtureBoard",
      "rows", JavaOnlyArray.of(
        JavaOnlyMap.of("kind", "league", "id", "l", "title", "Cup", "count", "3", "selectable", "yes"),
        "not a row",
        JavaOnlyMap.of("title", 5, "homeTeam", "Home"),
      ),
      "hasTVPreferredFocus", true,
    )
    // The league is not selectable, so focus lands on the fixture, whose missing id reads as "".
    assertEquals(listOf("onRowFocus" to at("", 1)), host.events(board))
    // Blank texts are filtered out before comparing, and the numeric title 5 is not shown.
    assertEquals(listOf("CUP", "0", "Home"), board.shownTexts().filter { it.isNotEmpty() })

    // A null rows prop clears every shown text.
    host.update(board, "rows", null)
    assertEquals(emptyList<String>(), board.shownTexts())
  }

  @Test
  fun coveredBoardDropsFocusRequests() {
    val board = host.mount<RivoFixtureBoardView>(
      "RivoFixtureBoard", "rows", JavaOnlyArray.of(JavaOnlyMap.of("id", "f1", "homeTeam", "Arsenal")),
      "covered", true,
    )
    // Preferred focus is asked for while covered, and uncovering alone does not apply it.
    host.update(board, "hasTVPreferredFocus", true)
    host.update(board, "covered", false)
    assertEquals(emptyList<Any>(), host.events(board))

    // The preferred focus asked for while covered was not used up.
    host.update(board, "hasTVPreferredFocus", false)
    // Toggling false then true raises a fresh request, which now lands on f1, a row with no kind.
    host.update(board, "hasTVPreferredFocus", true)
    assertEquals(listOf("onRowFocus" to at("f1", 0)), host.events(board))
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun upIntoARowNotYetLaidOutLandsOnItsMainCell() {
    // Thirty fixtures, each with a bell, on a TV-sized screen.
    val fixtures = (0..29).map { JavaOnlyMap.of("kind", "fixture", "id", "f$it", "homeTeam", "Home $it", "bellVisible", true) }
    val board = host.mount<RivoFixtureBoardView>("RivoFixtureBoard", "rows", JavaOnlyArray.from(fixtures), "hasTVPreferredFocus", true)
    // Twenty Downs reach f20, and twelve Ups come back to f8 through rows that had scrolled out.
    // Center then selects the row, not the bell, so focus landed on f8's main cell.
    repeat(20) { host.press(DOWN) }
    repeat(12) { host.press(UP) }
    host.press(CENTER)

    assertEquals(listOf("onRowFocus" to at("f8", 8), "onRowSelect" to at("f8", 8)), host.events(board).takeLast(2))
  }

  private fun at(id: String, index: Int) = mapOf("id" to id, "index" to index.toDouble())

  /**
   * Short aliases for the key codes let key sequences read as plain lists.
   */
  private companion object {
    const val UP = KeyEvent.KEYCODE_DPAD_UP
    const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
    const val LEFT = KeyEvent.KEYCODE_DPAD_LEFT
    const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
    const val CENTER = KeyEvent.KEYCODE_DPAD_CENTER
  }
}
