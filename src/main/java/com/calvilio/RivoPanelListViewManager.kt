/*
 * Maps RivoPanelList props onto a RivoPanelListView. The two list props, rowSet and epgLineSet,
 * are maps holding a version plus an array. The view is asked to accept the version before any
 * parsing, so a rejected update costs no parsing, and an accepted one replaces the whole list.
 * rowSet also carries a start index and is timed, and the path value returned by setRows is
 * written to the debug log under the tvperf tag. The other props are forwarded, with null strings
 * mapped to fallbacks.
 */
package com.calvilio

import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import kotlin.math.max

/**
 * View manager for the panel lists. rowSet and epgLineSet each replace
 * the whole set and carry a version the view may reject.
 */
class RivoPanelListViewManager : SimpleViewManager<RivoPanelListView>() {
  companion object {
    private const val REACT_CLASS = "RivoPanelList"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RivoPanelListView {
    return RivoPanelListView(context)
  }

  @ReactProp(name = "variant")
  fun setVariant(view: RivoPanelListView, value: String?) {
    // A cleared variant falls back to VARIANT_GROUP instead of passing null to the view.
    view.setVariant(value ?: RivoPanelListView.VARIANT_GROUP)
  }

  @ReactProp(name = "rowSet")
  fun setRowSet(view: RivoPanelListView, value: ReadableMap?) {
    // A missing version becomes Int.MIN_VALUE, the smallest possible Int, so the acceptance check
    // still runs on unversioned updates.
    val version = if (value != null && value.hasKey("version")) value.getInt("version") else Int.MIN_VALUE
    if (!view.acceptRowsVersion(version)) return
    // Timing starts after the version check, so it covers parsing plus setRows and never counts
    // rejected updates.
    val started = SystemClock.uptimeMillis()
    // Negative start indices clamp to zero, so -3 becomes 0. A missing or null startIndex is also
    // 0.
    val startIndex =
      if (value != null && value.hasKey("startIndex") && !value.isNull("startIndex"))
        max(0, value.getInt("startIndex"))
      else 0
    // Once the version is accepted, a null rowSet or a missing rows array yields an empty list,
    // which still replaces the current rows.
    val array = value?.getArray("rows")
    val next = mutableListOf<RivoPanelListView.Row>()
    if (array != null) {
      for (index in 0 until array.size()) {
        if (array.getType(index) != ReadableType.Map) continue
        val row = array.getMap(index) ?: continue
        // flag is true only when it is present, non-null and true. meta, logoUrl and initials stay
        // null when missing or null, while id and title fall back to empty strings.
        next.add(
          RivoPanelListView.Row(
            id = if (row.hasKey("id")) row.getString("id") ?: "" else "",
            title = if (row.hasKey("title")) row.getString("title") ?: "" else "",
            flag = row.hasKey("flag") && !row.isNull("flag") && row.getBoolean("flag"),
            meta = if (row.hasKey("meta") && !row.isNull("meta")) row.getString("meta") else null,
            logoUrl = if (row.hasKey("logoUrl") && !row.isNull("logoUrl")) row.getString("logoUrl") else null,
            initials = if (row.hasKey("initials") && !row.isNull("initials")) row.getString("initials") else null,
          ),
        )
      }
    }
    val path = view.setRows(next, startIndex)
    // Timing log (tvperf) for one row-set update.
    Log.d(
      "tvperf",
      "panel setRowSet n=${next.size} start=$startIndex path=$path ms=${SystemClock.uptimeMillis() - started}",
    )
  }

  /**
   * With a default of -1, removing the prop sends -1 to the view. nowIndex below behaves the same
   * way.
   */
  @ReactProp(name = "selectedIndex", defaultInt = -1)
  fun setSelectedIndex(view: RivoPanelListView, value: Int) {
    view.setSelectedIndex(value)
  }

  @ReactProp(name = "bandHeight", defaultInt = 0)
  fun setBandHeight(view: RivoPanelListView, value: Int) {
    view.setBandHeight(value)
  }

  @ReactProp(name = "colActive", defaultBoolean = false)
  fun setColActive(view: RivoPanelListView, value: Boolean) {
    view.setColActive(value)
  }

  @ReactProp(name = "goldId")
  fun setGoldId(view: RivoPanelListView, value: String?) {
    view.setGoldId(value)
  }

  @ReactProp(name = "nowIndex", defaultInt = -1)
  fun setNowIndex(view: RivoPanelListView, value: Int) {
    view.setNowIndex(value)
  }

  @ReactProp(name = "noProgrammeLabel")
  fun setNoProgrammeLabel(view: RivoPanelListView, value: String?) {
    view.setNoProgrammeLabel(value ?: "")
  }

  @ReactProp(name = "epgLineSet")
  fun setEpgLineSet(view: RivoPanelListView, value: ReadableMap?) {
    val version = if (value != null && value.hasKey("version")) value.getInt("version") else Int.MIN_VALUE
    if (!view.acceptEpgLinesVersion(version)) return
    val array = value?.getArray("lines")
    val next = mutableListOf<RivoPanelListView.EpgLine>()
    if (array != null) {
      for (index in 0 until array.size()) {
        if (array.getType(index) != ReadableType.Map) continue
        val line = array.getMap(index) ?: continue
        // pct is read only when it is a number and is 0 otherwise. now and next stay null when
        // missing or null.
        next.add(
          RivoPanelListView.EpgLine(
            id = if (line.hasKey("id")) line.getString("id") ?: "" else "",
            now = if (line.hasKey("now") && !line.isNull("now")) line.getString("now") else null,
            pct = if (line.hasKey("pct") && line.getType("pct") == ReadableType.Number) line.getInt("pct") else 0,
            next = if (line.hasKey("next") && !line.isNull("next")) line.getString("next") else null,
          ),
        )
      }
    }
    // Unlike rowSet, EPG line updates take no start index and write no timing log.
    view.setEpgLines(next)
  }
}
