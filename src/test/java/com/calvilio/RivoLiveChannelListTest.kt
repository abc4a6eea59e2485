/*
 * Checks the RivoLiveChannelList native view. Tests mount it with a rowSet map of version,
 * totalCount and rows plus other props, drive it with keys or prop updates, and let pending work
 * settle. They then compare host.events(list), the name and data pairs sent for this view, or the
 * views of laid-out rows. Row views are read by child position inside each RecyclerView item, so
 * the helpers at the end encode the row layout and must change with it.
 */
package com.calvilio

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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

@RunWith(RobolectricTestRunner::class)
class RivoLiveChannelListTest {
  private val host = StandInReactHost.launch()

  @Test
  fun channelsAreFocusedSelectedAndExitedByKeys() {
    // Here focusNonce is a map with a value and an optional targetId, not a plain number as in the
    // grid and rails.
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 3, channel("c1", "One"), channel("c2", "Two", fav = true), channel("c3", "Three")),
      "playingId", "c2",
      "exitEvents", true,
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // The seed lands on the playing channel; up at the first row is an exit.
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    // UP from c2 reaches c1 at index 0. The second UP finds no row above and reports onExitUp,
    // leaving focus on c1, so CENTER selects it.
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    assertEquals(
      listOf(
        "onRowFocus" to mapOf("id" to "c2", "index" to 1.0),
        "onRowFocus" to mapOf("id" to "c1", "index" to 0.0),
        "onExitUp" to emptyMap(),
        "onRowSelect" to mapOf("id" to "c1", "index" to 0.0),
      ),
      host.events(list),
    )
    // The playing channel is named in gold; its favourite star shows, in gold.
    assertEquals(listOf(Color.parseColor("#E8B44A"), Color.parseColor("#F5F5F7")), listOf(1, 2).map { name(list, it).currentTextColor })
    // Row 1 (c2, playing) and row 2 (c3) are named in different colours. The star is GONE on the
    // non-favourite c1 and VISIBLE on c2.
    assertEquals(listOf(View.GONE, View.VISIBLE), listOf(0, 1).map { star(list, it).visibility })
    assertEquals(Color.parseColor("#E8B44A"), star(list, 1).color)
  }

  @Test
  fun wrongTypedOrMissingFieldsFallBackOrAreDropped() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      // No totalCount: 0, so no paging.
      "rowSet", JavaOnlyMap.of("version", 1.0, "rows", JavaOnlyArray.of(
        "junk", JavaOnlyMap.of("id", "c1", "number", "7"), channel("c2", "Two"),
      )),
      "epgRows", JavaOnlyArray.of(JavaOnlyMap.of("id", "c1", "title", "News", "progress", "50")),
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // "junk" is skipped, so the map with a string number becomes index 0. It takes the nonce's
    // focus because there is no targetId or playingId.
    assertEquals(listOf("onRowFocus" to mapOf("id" to "c1", "index" to 0.0)), host.events(list))
    // The string number shows as "—" instead of "7", and the missing name leaves an empty text.
    assertEquals(listOf("—", ""), listOf(number(list, 0).text.toString(), name(list, 0).text.toString()))
    // The string progress is ignored, so the fill's right edge stays at 0.
    assertEquals(0f, fillRight(progress(list, 0)), 0f)
  }

  @Test
  fun setsWithoutRowsClearAndTakenVersionsAreSkipped() {
    val list = host.mount<RivoLiveChannelListView>("RivoLiveChannelList", "rowSet", rowSet(1, 0, channel("c1", "One")))
    // The same version 1 with an extra row is ignored, leaving one row, while version 2 with no
    // rows key empties the list.
    host.update(list, "rowSet", rowSet(1, 0, channel("c1", "One"), channel("c2", "Two")))
    assertEquals(1, recycler(list).adapter!!.itemCount)
    host.update(list, "rowSet", JavaOnlyMap.of("version", 2.0))
    assertEquals(0, recycler(list).adapter!!.itemCount)
  }

  @Test
  fun coveredDropsFocusRequests() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 0, channel("c1", "One")),
      "covered", true,
    )
    // The nonce arrives while covered and is dropped, and uncovering does not replay it, so no
    // onRowFocus is sent.
    host.update(list, "focusNonce", JavaOnlyMap.of("value", 1.0))
    host.settle()
    host.update(list, "covered", false)
    host.settle()
    assertEquals(emptyList<Any>(), host.events(list))
  }

  @Test
  fun exitsFireOnKeyUpOnlyAfterTheirKeyDown() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 0, channel("c1", "One")),
      "exitEvents", true,
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // A key-up whose key-down was not seen in the list (it moved focus here) is no exit.
    host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)
    // This DOWN is what arms the following UP. The onRowFocus seen so far came from the nonce, not
    // from LEFT.
    host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
    assertEquals(listOf("onRowFocus"), host.events(list).map { it.first })
    host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)
    assertEquals(listOf("onRowFocus", "onExitLeft"), host.events(list).map { it.first })
  }

  @Test
  fun focusNearTheLoadedEndAsksForMoreUpToTotalCount() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(5, 5, channel("c1", "One"), channel("c2", "Two"), channel("c3", "Three")),
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // Asked once per loaded size, and again when the last loaded row takes focus.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    // With three of five rows loaded, the request starts at 3, the loaded count, and asks for 2,
    // the rows still missing up to totalCount 5. It is tagged with the current version 5.
    val more = mapOf("version" to 5.0, "start" to 3.0, "count" to 2.0)
    assertEquals(listOf(more, more), host.events(list).filter { it.first == "onNeedMore" }.map { it.second })
    // With all totalCount rows loaded, nothing more is asked.
    host.update(list, "rowSet", rowSet(6, 5, *(1..5).map { channel("c$it", "Ch $it") }.toTypedArray()))
    host.settle()
    // From c3, two DOWN presses reach c5 at index 4, the last of totalCount 5, and the onNeedMore
    // count stays at 2.
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    assertEquals("onRowFocus" to mapOf("id" to "c5", "index" to 4.0), host.events(list).last())
    assertEquals(2, host.events(list).count { it.first == "onNeedMore" })
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun epgLinesChangedWhileFocusedAreDrawn() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 0, *(1..5).map { channel("c$it", "Ch $it") }.toTypedArray()),
      "epgRows", JavaOnlyArray.of(JavaOnlyMap.of("id", "c3", "title", "News")),
      "focusNonce", JavaOnlyMap.of("value", 1.0),
    )
    host.settle()
    // c3's entry becomes blank, clearing its now title, while c5 gains "Film". Rows 2 and 4 must
    // both show the new lines without any focus move.
    host.update(list, "epgRows", JavaOnlyArray.of(JavaOnlyMap.of("id", "c3", "blank", true), JavaOnlyMap.of("id", "c5", "title", "Film")))
    assertEquals(listOf("", "Film"), listOf(2, 4).map { nowTitle(list, it).text.toString() })
  }

  @Test
  fun focusNonceSetWhileEmptyLandsWhenTheFirstRowsArrive() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 0),
      "focusNonce", JavaOnlyMap.of("value", 1.0, "targetId", "c2"),
    )
    host.settle()
    // The first non-empty rowSet takes the waiting nonce and focuses its targetId c2 at index 1,
    // with no earlier focus on c1.
    host.update(list, "rowSet", rowSet(2, 0, channel("c1", "One"), channel("c2", "Two")))
    host.settle()
    assertEquals(listOf("onRowFocus" to mapOf("id" to "c2", "index" to 1.0)), host.events(list))
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  fun playingChangeReachesRowsHeldOffScreen() {
    val list = host.mount<RivoLiveChannelListView>(
      "RivoLiveChannelList",
      "rowSet", rowSet(1, 0, *(1..40).map { channel("c$it", "Ch $it") }.toTypedArray()),
      "playingId", "c1",
    )
    // Scrolling to the end pushes rows 0 and 1 off screen before playingId changes, so the check
    // after scrolling back catches rows that kept the old colour.
    recycler(list).scrollBy(0, 100_000)
    host.update(list, "playingId", "c2")
    recycler(list).scrollBy(0, -100_000)
    assertEquals(listOf(Color.parseColor("#F5F5F7"), Color.parseColor("#E8B44A")), listOf(0, 1).map { name(list, it).currentTextColor })
  }

  /**
   * The number is the id without its first character, as a Double, so "c12" gives 12.0.
   */
  private fun channel(id: String, name: String, fav: Boolean = false) =
    JavaOnlyMap.of("id", id, "name", name, "number", id.drop(1).toDouble(), "favorite", fav)

  /**
   * version and totalCount go in as Doubles, matching the numbers the events echo back, such as
   * version 5.0 in onNeedMore.
   */
  private fun rowSet(version: Int, totalCount: Int, vararg rows: JavaOnlyMap) = JavaOnlyMap.of(
    "version", version.toDouble(), "totalCount", totalCount.toDouble(), "rows", JavaOnlyArray.from(rows.toList()),
  )

  private fun recycler(list: RivoLiveChannelListView) = list.getChildAt(0) as RecyclerView

  // A channel row: playing bar, number, logo frame, text column (name, now block), favourite star.
  private fun row(list: RivoLiveChannelListView, position: Int) =
    recycler(list).findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup

  private fun number(list: RivoLiveChannelListView, position: Int) = row(list, position).getChildAt(1) as TextView

  private fun name(list: RivoLiveChannelListView, position: Int) =
    (row(list, position).getChildAt(3) as ViewGroup).getChildAt(0) as TextView

  // The now block holds the now title and the progress track.
  private fun progress(list: RivoLiveChannelListView, position: Int) =
    ((row(list, position).getChildAt(3) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1)

  private fun nowTitle(list: RivoLiveChannelListView, position: Int) =
    ((row(list, position).getChildAt(3) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as TextView

  /**
   * The star is a RivoStarView, whose color the first test reads.
   */
  private fun star(list: RivoLiveChannelListView, position: Int) = row(list, position).getChildAt(4) as RivoStarView

  /** The right edge of the progress fill the track draws over itself. */
  private fun fillRight(track: View): Float {
    val rights = mutableListOf<Float>()
    // A bare Canvas with drawRoundRect overridden records each rounded rectangle's right edge
    // instead of drawing it.
    track.draw(object : Canvas() {
      override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
        rights += r
      }
    })
    // The first recorded rectangle is the track and the second is its fill, so fewer than two
    // calls throws and fails the test.
    return rights[1]
  }
}
