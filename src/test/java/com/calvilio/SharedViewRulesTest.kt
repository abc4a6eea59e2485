/*
 * Checks two rules that are not tied to any one list. RivoFocusWatchdog is attached to a plain
 * FrameLayout of focusable views, and its decision depends on a covered flag it reads through a
 * lambda. RivoMediaRail's art falls back to the placeholder after a failed load, and
 * RivoArtPlaceholder decides which URLs are usable.
 */
package com.calvilio

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the views share: the focus watchdog and the art placeholder. */
@RunWith(RobolectricTestRunner::class)
class SharedViewRulesTest {
  private val host = StandInReactHost.launch()

  private fun items(vararg ids: String) =
    JavaOnlyArray.from(ids.map { JavaOnlyMap.of("id", it, "title", it.uppercase()) })

  /**
   * Returns the view itself first, then its subtree depth first.
   */
  private fun descendants(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

  @Test
  fun watchdogGivesLostFocusBackUnlessCovered() {
    // The watchdog calls this lambda on every check, so changing the local changes its answer
    // partway through the test.
    var covered = true
    val content = host.activity.findViewById<ViewGroup>(android.R.id.content)
    // Android parks focus whose view went away on the first focusable view in the window.
    val elsewhere = View(host.activity).apply { isFocusable = true }
    val list = FrameLayout(host.activity)
    val rows = List(3) { View(host.activity).apply { isFocusable = true } }
    rows.forEach { list.addView(it, 10, 10) }
    content.addView(elsewhere, 10, 10)
    content.addView(list)
    RivoFocusWatchdog(list) { covered }.attach()
    host.idle()

    rows[0].requestFocus()
    list.removeView(rows[0])
    host.idle()
    // While covered, the watchdog leaves focus where Android parked it.
    assertTrue(elsewhere.isFocused)

    covered = false
    rows[1].requestFocus()
    list.removeView(rows[1])
    host.idle()
    // Once uncovered, it hands focus from the removed row to a row still in the list.
    assertTrue(rows[2].isFocused)
    // A move the user makes away from the list is left alone.
    elsewhere.requestFocus()
    host.idle()
    assertTrue(elsewhere.isFocused)
  }

  @Test
  fun artFallsBackToThePlaceholderWhenItsUrlFailsAndOnlyHttpUrlsAreUsable() {
    // Nothing listens on port 9 here, so the load fails.
    val rail = host.mount<RivoMediaRailView>("RivoMediaRail", "items", JavaOnlyArray.of(
      JavaOnlyMap.of("id", "a", "title", "A", "imageUrl", "http://localhost:9/a.jpg"),
    ))
    // The first ImageView under the rail is item a's art.
    val art = descendants(rail).filterIsInstance<ImageView>().first()
    // The failed load reports back on another thread, so the test polls for up to ten seconds and
    // idles the looper each time so that the fallback can be applied.
    val deadline = System.currentTimeMillis() + 10_000
    while (art.drawable == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      host.idle()
    }
    // The test treats FIT_XY as the sign that the placeholder is shown in place of the image.
    assertEquals(ImageView.ScaleType.FIT_XY, art.scaleType)
    assertTrue(RivoArtPlaceholder.isMissing(null))

    // artUrl trims whitespace and returns null for blank, relative, non-http or host-less input.
    assertNull(RivoArtPlaceholder.artUrl("   "))
    assertEquals("https://cdn.example/p.jpg", RivoArtPlaceholder.artUrl(" https://cdn.example/p.jpg "))
    for (unusable in listOf("null", "/img/p.jpg", "ftp://cdn.example/p.jpg", "http://")) {
      assertNull(unusable, RivoArtPlaceholder.artUrl(unusable))
    }
  }
}
