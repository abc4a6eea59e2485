/*
 * Exercises the crest rail view by mounting it with a versioned rowSet whose items are card maps.
 * Tests check the texts and custom views shown, the events recorded for key presses and prop
 * updates, and the layout after size props change. rowSet() wraps the items with a version number.
 * A set whose version was already taken is ignored, so each replacement set in a test needs a
 * higher version. Event payloads are compared through at(), which stores the index as a Double.
 */
package com.calvilio

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RivoCrestRailTest {
  private val host = StandInReactHost.launch()

  @Test
  fun crestRailShowsCardsAndReportsFocusSelectAndExits() {
    // The three kinds of card are a league with a count, a team with a subtitle and followed flag,
    // and a match with two crests, score, status and live flag.
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail",
      "rowSet", rowSet(
        1,
        JavaOnlyMap.of("id", "pl", "kind", "league", "title", "Premier League", "crestUrl", "http://img/pl.png", "count", 20),
        JavaOnlyMap.of("id", "ars", "kind", "team", "title", "Arsenal", "subtitle", "England", "rounded", true, "followed", true),
        JavaOnlyMap.of(
          "id", "m1", "kind", "match", "title", "ARS v CHE", "crestUrl", "http://img/ars.png",
          "crest2Url", "http://img/che.png", "score", "2-1", "status", "67'", "live", true,
        ),
      ),
      "tileWidth", 90,
      "hasTVPreferredFocus", true,
    )
    // Texts appear in view order: league title and count, team title and subtitle, then the match
    // score, title and status.
    assertEquals(listOf("Premier League", "20", "Arsenal", "England", "2-1", "ARS v CHE", "67'"), rail.shownTexts())
    // Four crest views are spread over the three cards. followed=true on ars yields the single
    // star, and live=true on m1 the single live dot.
    assertEquals(listOf(4, 1, 1), listOf(rail.shown<RivoRailCrestView>(), rail.shown<RailStarView>(), rail.shown<LiveDotView>()))

    // Two Rights walk pl to ars to m1, and Center selects m1. Up and Down find no card in those
    // directions, so each is reported as an exit.
    for (key in intArrayOf(RIGHT, RIGHT, CENTER, UP, DOWN)) host.press(key)
    assertEquals(
      listOf(
        "onCardFocus" to at("pl", 0), "onCardFocus" to at("ars", 1), "onCardFocus" to at("m1", 2),
        "onCardSelect" to at("m1", 2), "onExitUp" to emptyMap<String, Any>(), "onExitDown" to emptyMap<String, Any>(),
      ),
      host.events(rail),
    )

    // A set under the version already taken is skipped.
    host.update(rail, "rowSet", rowSet(1, JavaOnlyMap.of("id", "x", "title", "Other")))
    // The first shown text is still the league title from version 1.
    assertEquals("Premier League", rail.shownTexts().first())
  }

  @Test
  fun malformedCardsFallBackOrAreSkippedAndMissingItemsClear() {
    // The string item is skipped. The second card has a numeric title, no id and a fractional
    // count. The third has an empty tint and a string where live expects a boolean.
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail",
      "rowSet", rowSet(
        1,
        "not a card",
        JavaOnlyMap.of("title", 5, "subtitle", "No title", "count", 2.9, "tint", "not a colour"),
        // Color.parseColor fails on an empty tint with an index error, not IllegalArgumentException.
        JavaOnlyMap.of("id", "t", "title", "Blank tint", "tint", "", "live", "yes"),
      ),
      "tileWidth", 90,
    )
    // The numeric title shows as "" and the subtitle stays. The count 2.9 shows as "2", and
    // neither the bad tint nor the empty tint throws.
    assertEquals(listOf("", "No title", "2", "Blank tint"), rail.shownTexts())

    // A newer version with no items array clears the rail.
    host.update(rail, "rowSet", JavaOnlyMap.of("version", 2))
    assertEquals(emptyList<String>(), rail.shownTexts())
  }

  @Test
  fun coveredRailDropsFocusRequestsAndOffersNoFocusables() {
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail", "rowSet", rowSet(1, card("a"), card("b")),
      "covered", true,
    )
    // Both focus requests arrive while the rail is still covered.
    host.update(rail, "hasTVPreferredFocus", true)
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "b"))
    // A covered rail offers no focusables, so a directional search from outside cannot enter it.
    val focusables = ArrayList<View>().also { rail.addFocusables(it, View.FOCUS_DOWN, View.FOCUSABLES_ALL) }
    assertEquals(emptyList<View>(), focusables)
    // Uncovering later does not replay the preferred-focus or nonce request, so no event is
    // recorded at all.
    host.update(rail, "covered", false)
    assertEquals(emptyList<Any>(), host.events(rail))
  }

  @Test
  fun focusNonceMovesFocusToTargetOncePerNumericValue() {
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail", "rowSet", rowSet(1, card("a"), card("b"), card("c")), "tileWidth", 90,
    )
    // Nothing is focused before this, because the rail was mounted without preferred focus. Nonce
    // 1 targets c, and Left then moves to b.
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "c"))
    host.press(LEFT)
    // The same value 1 with a new target is ignored, because the numeric value, not the target,
    // decides whether to act.
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "a"))
    // The string "2" is not numeric, so it is ignored.
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", "2", "targetId", "a"))
    // Numeric 2 is new, so focus moves back to c.
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", 2, "targetId", "c"))
    assertEquals(
      listOf("onCardFocus" to at("c", 2), "onCardFocus" to at("b", 1), "onCardFocus" to at("c", 2)),
      host.events(rail),
    )
  }

  @Test
  fun exitsFireOnlyOnTheReleaseOfAPressSeenOnTheFocusedCard() {
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail", "rowSet", rowSet(1, card("a"), card("b")), "tileWidth", 90, "hasTVPreferredFocus", true,
    )
    // A key-up for Down with no key-down before it fires nothing.
    host.key(KeyEvent.ACTION_UP, DOWN)
    // Up's key-down is seen on a, but Right moves focus to b before the release, so that release
    // is not an exit either.
    host.key(KeyEvent.ACTION_DOWN, UP)
    host.press(RIGHT)
    host.key(KeyEvent.ACTION_UP, UP)
    assertEquals(listOf("onCardFocus" to at("a", 0), "onCardFocus" to at("b", 1)), host.events(rail))
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun layoutPropsChangedAfterMountAreLaidOut() {
    val rail = host.mount<RivoCrestRailView>("RivoCrestRail", "rowSet", rowSet(1, card("a"), card("b")), "tileWidth", 200)
    val list = rail.getChildAt(0) as RecyclerView
    // Each size prop is changed after mount, and its effect must show at once, without a remount.
    host.update(rail, "bandHeight", 96)
    assertEquals(96, list.height)
    host.update(rail, "tileWidth", 150)
    assertEquals(150, list.getChildAt(0).width)
    // contentInset moves the first tile's left edge to 40.
    host.update(rail, "contentInset", 40)
    assertEquals(40, list.getChildAt(0).left)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun focusNonceReachesACardOffScreen() {
    val rail = host.mount<RivoCrestRailView>(
      "RivoCrestRail", "rowSet", rowSet(1, *(0 until 20).map { card("c$it") }.toTypedArray()), "hasTVPreferredFocus", true,
    )
    // Twenty cards put c15 outside the first screen of tiles, so the nonce has to bring it in
    // before focusing it.
    host.update(rail, "focusNonce", JavaOnlyMap.of("value", 1, "targetId", "c15"))
    host.settle()
    assertEquals("onCardFocus" to at("c15", 15), host.events(rail).last())
  }

  private fun rowSet(version: Int, vararg items: Any) = JavaOnlyMap.of("version", version, "items", JavaOnlyArray.of(*items))

  private fun card(id: String) = JavaOnlyMap.of("id", id, "kind", "team", "title", id.uppercase())

  private fun at(id: String, index: Int) = mapOf("id" to id, "index" to index.toDouble())

  private inline fun <reified T : View> View.shown(): Int = count(T::class.java)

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
