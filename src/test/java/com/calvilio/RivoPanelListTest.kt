package com.calvilio

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * RivoPanelList: rows never take focus and it sends JS no events; JS moves the highlight with
 * selectedIndex. So these tests check what the rows show.
 */
@RunWith(RobolectricTestRunner::class)
class RivoPanelListTest {
  /**
   * These are compared as parsed ARGB ints against RivoStarView.color, so the star must report
   * exactly these values and not a blended or tinted one.
   */
  private val ink = Color.parseColor("#111113")
  private val gold = Color.parseColor("#E8B44A")

  @Test
  fun channelRowsShowFavouritesAndEpgProgress() {
    val host = StandInReactHost.launch()
    val panel = host.mount<RivoPanelListView>(
      "RivoPanelList",
      "variant", "channel",
      "rowSet", rowSet(1, channel("c1", "One"), channel("c2", "Two", fav = true), channel("c3", "Three", fav = true)),
      "epgLineSet", lineSet(1, JavaOnlyMap.of("id", "c1", "now", "News", "pct", 40.0, "next", "Weather")),
      "selectedIndex", 1.0,
      "colActive", true,
    )
    // The default surface is tall enough that positions 0 to 2 are laid out, so
    // findViewHolderForAdapterPosition finds a holder for each.
    assertEquals(listOf("One", "Two", "Three"), (0..2).map { title(panel, it).text.toString() })
    assertEquals("News", nowTitle(panel, 0).text.toString())
    assertEquals("Weather", nextLine(panel, 0).text.toString())
    val track = track(panel, 0)
    // A pct of 40.0 is a percentage: on a track 200 px wide the fill ends at 80 px. The 0.5 px
    // tolerance absorbs rounding of the fill edge.
    assertEquals(track.width * 0.4f, fillRight(track)!!, 0.5f)
    // Row c1 is built with flag false, so its star is hidden rather than drawn in either colour.
    assertEquals(View.GONE, star(panel, 0).visibility)
    // The favourite under the active highlight draws its star in ink, the other one in gold.
    assertEquals(listOf(View.VISIBLE, ink), star(panel, 1).let { listOf(it.visibility, it.color) })
    assertEquals(listOf(View.VISIBLE, gold), star(panel, 2).let { listOf(it.visibility, it.color) })

    // Moving the highlight to index 2 swaps the two colours. This shows that a selectedIndex
    // change rebinds rows already on screen, not only rows bound later.
    host.update(panel, "selectedIndex", 2.0)
    assertEquals(gold, star(panel, 1).color)
    assertEquals(ink, star(panel, 2).color)
  }

  @Test
  fun wrongTypedOrMissingFieldsFallBackOrAreDropped() {
    val host = StandInReactHost.launch()
    val panel = host.mount<RivoPanelListView>(
      "RivoPanelList",
      "variant", "channel",
      "rowSet", JavaOnlyMap.of("version", 1.0, "rows", JavaOnlyArray.of("junk", JavaOnlyMap.of("id", "c1"), channel("c2", "Two"))),
      "epgLineSet", lineSet(1, JavaOnlyMap.of("id", "c1", "now", "News", "pct", "40")),
    )
    // The string entry is not a map and is dropped, but the map that has only an id still makes a
    // row, so three entries give two rows.
    assertEquals(2, recycler(panel).adapter!!.itemCount)
    // The id-only row has no title, and it shows an empty string instead of failing the bind.
    assertEquals(listOf("", "Two"), (0..1).map { title(panel, it).text.toString() })
    // A pct that is not a number draws an empty bar.
    assertEquals(0f, fillRight(track(panel, 0))!!, 0f)
  }

  @Test
  fun setsWithoutTheirArraysClear() {
    val host = StandInReactHost.launch()
    val panel = host.mount<RivoPanelListView>(
      "RivoPanelList",
      "variant", "channel",
      "rowSet", rowSet(1, channel("c1", "One"), channel("c2", "Two")),
      "epgLineSet", lineSet(1, JavaOnlyMap.of("id", "c1", "now", "News", "pct", 40.0)),
    )
    // A set with a newer version but no lines array clears every line already shown.
    host.update(panel, "epgLineSet", JavaOnlyMap.of("version", 2.0))
    // With no line for the row, the now title holds a single space rather than an empty string.
    assertEquals(" ", nowTitle(panel, 0).text.toString())
    // With no line the track draws no fill, so fillRight finds no second rounded rect and returns
    // null.
    assertNull(fillRight(track(panel, 0)))

    // rowSet follows the same rule: a newer version with no rows array empties the adapter.
    host.update(panel, "rowSet", JavaOnlyMap.of("version", 2.0))
    assertEquals(0, recycler(panel).adapter!!.itemCount)
  }

  @Test
  fun setsWithAVersionAlreadyTakenAreSkipped() {
    val host = StandInReactHost.launch()
    val panel = host.mount<RivoPanelListView>(
      "RivoPanelList",
      "variant", "channel",
      "rowSet", rowSet(3, channel("c1", "One")),
      "epgLineSet", lineSet(3, JavaOnlyMap.of("id", "c1", "now", "News")),
    )
    // Both updates reuse version 3, which was already applied at mount, so both are ignored
    // although their contents differ; the asserts still see the first row and line.
    host.update(panel, "rowSet", rowSet(3, channel("c1", "Renamed"), channel("c2", "Two")))
    host.update(panel, "epgLineSet", lineSet(3, JavaOnlyMap.of("id", "c1", "now", "Film")))
    assertEquals(1, recycler(panel).adapter!!.itemCount)
    assertEquals("One", title(panel, 0).text.toString())
    assertEquals("News", nowTitle(panel, 0).text.toString())
  }

  /**
   * A 960x540 dp screen keeps the list far shorter than 40 rows, so row 30 starts off screen and
   * has to be scrolled to.
   */
  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun selectedRowShowsInsideABandSetAlongWithIt() {
    val host = StandInReactHost.launch()
    val panel = host.mount<RivoPanelListView>(
      "RivoPanelList",
      "variant", "channel",
      "rowSet", rowSet(1, *(1..40).map { channel("c$it", "Ch $it") }.toTypedArray()),
    )
    // bandHeight and selectedIndex arrive in a single update. The test expects the list to scroll
    // so that row 30 lies wholly within the top 200 px of the RecyclerView.
    host.update(panel, "bandHeight", 200, "selectedIndex", 30.0)
    // The holder is null if row 30 was never laid out; the null checks below turn that into a
    // failed assert rather than an exception.
    val row = recycler(panel).findViewHolderForAdapterPosition(30)?.itemView
    assertEquals(listOf(true, true), listOf(row != null && row.top >= 0, row != null && row.bottom <= 200))
  }

  /**
   * flag is the boolean that the star's visibility follows; meta is the same fixed string for
   * every row.
   */
  private fun channel(id: String, title: String, fav: Boolean = false) =
    JavaOnlyMap.of("id", id, "title", title, "flag", fav, "meta", "1")

  /**
   * Versions are sent as Double because numbers in React Native's readable maps are doubles.
   */
  private fun rowSet(version: Int, vararg rows: JavaOnlyMap) =
    JavaOnlyMap.of("version", version.toDouble(), "rows", JavaOnlyArray.from(rows.toList()))

  private fun lineSet(version: Int, vararg lines: JavaOnlyMap) =
    JavaOnlyMap.of("version", version.toDouble(), "lines", JavaOnlyArray.from(lines.toList()))

  /**
   * The panel holds its RecyclerView as its first child.
   */
  private fun recycler(panel: RivoPanelListView) = panel.getChildAt(0) as RecyclerView

  // A channel row: number, logo frame, info column (title line, now title, track, next line), gold dot.
  private fun info(panel: RivoPanelListView, position: Int) =
    ((recycler(panel).findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup).getChildAt(2) as ViewGroup)

  private fun title(panel: RivoPanelListView, position: Int) =
    (info(panel, position).getChildAt(0) as ViewGroup).getChildAt(0) as TextView

  private fun star(panel: RivoPanelListView, position: Int) =
    (info(panel, position).getChildAt(0) as ViewGroup).getChildAt(1) as RivoStarView

  private fun nowTitle(panel: RivoPanelListView, position: Int) = info(panel, position).getChildAt(1) as TextView

  /**
   * The track is read as a plain View because only what it draws matters here.
   */
  private fun track(panel: RivoPanelListView, position: Int) = info(panel, position).getChildAt(2)

  private fun nextLine(panel: RivoPanelListView, position: Int) = info(panel, position).getChildAt(3) as TextView

  /** The right edge of the progress fill the track draws over itself, or null when it draws none. */
  private fun fillRight(track: View): Float? {
    // The track draws its background as the first rounded rect and its fill as the second.
    val rights = mutableListOf<Float>()
    // A Canvas with no bitmap draws nothing; this one only records the right edge of each rounded
    // rect it is asked to draw.
    track.draw(object : Canvas() {
      override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
        rights += r
      }
    })
    // Index 1 is the fill. A track that draws only its background, or nothing at all, yields null.
    return rights.getOrNull(1)
  }
}
