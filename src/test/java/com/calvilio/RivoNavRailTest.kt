/*
 * Checks the RivoNavRail native view, a vertical list of route rows whose views are direct
 * children of the rail. Tests mount it with route rows and props, press keys or update props, and
 * compare host.context.events. These report expansion, route selection and content requests rather
 * than per-row focus. Drawing is checked through Robolectric's record of the bitmaps a canvas
 * drew.
 */
package com.calvilio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Legacy graphics records which bitmaps a canvas drew; the glyph test reads that record.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class RivoNavRailTest {
  private val host = StandInReactHost.launch()

  @Test
  fun railReportsExpansionSelectAndContentRequestsToJs() {
    val rail = host.mount<RivoNavRailView>(
      "RivoNavRail", "items", rows("home", "live", "movies"), "activeRoute", "live", "focusNonce", 1,
    )
    // The nonce focuses the active route live, and entering sends expanded true. DOWN moves to
    // movies, CENTER selects it and RIGHT asks for its content.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)

    assertEquals(
      listOf(
        JsEvent("onExpandedChange", mapOf("expanded" to true), rail.id),
        JsEvent("onItemSelect", mapOf("route" to "movies"), rail.id),
        JsEvent("onRequestContent", mapOf("route" to "movies"), rail.id),
      ),
      host.context.events,
    )
  }

  @Test
  fun railDrawsTheGlyphOfEachKnownRoute() {
    val rail = host.mount<RivoNavRailView>("RivoNavRail", "items", rows("home", "live", "unknown"))
    // createBitmap throws on a zero width or height, so the mounted rail must already be laid out
    // with a size.
    val bitmap = Bitmap.createBitmap(rail.width, rail.height, Bitmap.Config.ARGB_8888)
    rail.draw(Canvas(bitmap))

    // The unknown route draws no glyph, so only two names appear, in drawing order.
    assertEquals(
      listOf("ic_rivo_nav_home", "ic_rivo_nav_live"),
      Regex("ic_rivo_nav_\\w+").findAll(shadowOf(bitmap).description).map { it.value }.toList(),
    )
  }

  @Test
  fun rowsWithoutARouteAreDroppedAndNullItemsClearTheRail() {
    // Only rows whose route is a non-blank string are kept. The plain string and the missing, null
    // and blank routes are dropped, leaving home and live.
    val rail = host.mount<RivoNavRailView>(
      "RivoNavRail",
      "items", JavaOnlyArray.of(
        "not a row",
        JavaOnlyMap.of("label", "No route"),
        JavaOnlyMap.of("route", null, "label", "Null route"),
        JavaOnlyMap.of("route", "  ", "label", "Blank route"),
        JavaOnlyMap.of("route", "home"),
        JavaOnlyMap.of("route", "live", "label", "Live"),
      ),
    )
    // A missing label keeps the row, with an empty label.
    assertEquals(listOf("", "Live"), (0 until rail.childCount).map { rail.getChildAt(it).contentDescription })

    host.update(rail, "items", null)
    assertEquals(0, rail.childCount)
  }

  @Test
  fun focusNonceBeforeRowsWaitsForThemAndOnlyANewNonZeroValueRegrabs() {
    val rail = host.mount<RivoNavRailView>("RivoNavRail", "focusNonce", 1)
    // No active route set: focus lands on "home".
    host.update(rail, "items", rows("live", "home"))
    // Rows arriving after the nonce take the focus it was holding for them.
    assertEquals(1, rail.indexOfChild(rail.findFocus()))

    host.focusOutside(rail)
    host.update(rail, "focusNonce", 0)
    // Going to 0 and back to 1 does not count as new, so focus stays outside, and only 2 brings it
    // back.
    host.update(rail, "focusNonce", 1)
    assertFalse(rail.hasFocus())
    host.update(rail, "focusNonce", 2)
    assertTrue(rail.hasFocus())
    // Expansion goes true on entry, false when focus leaves, and true again on nonce 2.
    assertEquals(listOf(true, false, true), host.context.events.map { (it.data as Map<*, *>)["expanded"] })
  }

  @Test
  fun coveringDropsFocusCollapsesAndBlocksFocusRequests() {
    val rail = host.mount<RivoNavRailView>("RivoNavRail", "items", rows("home", "live"), "focusNonce", 1)
    host.update(rail, "covered", true)
    // Covering takes focus away from the rail, which also collapses it.
    assertFalse(rail.hasFocus())

    val outside = host.focusOutside(rail)
    host.update(rail, "focusNonce", 2)
    // From outside only LEFT may enter the rail, and not while it is covered.
    host.press(KeyEvent.KEYCODE_DPAD_LEFT)
    // Uncovering does not replay the nonce sent while covered.
    host.update(rail, "covered", false)

    assertTrue(outside.isFocused)
    assertEquals(
      listOf(JsEvent("onExpandedChange", mapOf("expanded" to true), rail.id), JsEvent("onExpandedChange", mapOf("expanded" to false), rail.id)),
      host.context.events,
    )
  }

  @Test
  fun keyUpActsOnlyAfterItsKeyDownOnTheRow() {
    host.mount<RivoNavRailView>("RivoNavRail", "items", rows("home"), "focusNonce", 1)
    host.context.events.clear()
    for (key in intArrayOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT)) {
      // Key-ups with no earlier key-down on the row neither select nor request content.
      host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }
    host.idle()

    assertEquals(emptyList<JsEvent>(), host.context.events)
  }

  /**
   * Labels are the route with its first letter capitalised, so "home" gives "Home".
   */
  private fun rows(vararg routes: String) =
    JavaOnlyArray.from(routes.map { JavaOnlyMap.of("route", it, "label", it.replaceFirstChar(Char::uppercase)) })
}
