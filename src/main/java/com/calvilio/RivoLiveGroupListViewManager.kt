/*
 * Bridges the RivoLiveGroupList JavaScript component to RivoLiveGroupListView. It converts bridge
 * maps and arrays into Row values and forwards active id, focus, coverage and band height settings
 * to the view. Row lists go through the view's version check before they are applied, and the
 * manager itself keeps no state.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RivoLiveGroupListViewManager : SimpleViewManager<RivoLiveGroupListView>() {
  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext) =
    RivoLiveGroupListView(context)

  @ReactProp(name = "rowSet")
  fun setRowSet(view: RivoLiveGroupListView, value: ReadableMap?) {
    // Without a version key, Int.MIN_VALUE is passed and acceptRowsVersion decides; unlike the
    // channel list, no totalCount is read.
    val version = if (value?.hasKey("version") == true) value.getInt("version") else Int.MIN_VALUE
    if (!view.acceptRowsVersion(version)) return
    view.setRows(parseRows(value?.getArray("rows")))
  }

  /**
   * Entries that are not maps are skipped. count is null unless it is numeric, and divider, pinned
   * and locked are true only when present, non-null and true.
   */
  private fun parseRows(array: ReadableArray?): List<RivoLiveGroupListView.Row> {
    val out = ArrayList<RivoLiveGroupListView.Row>(array?.size() ?: 0)
    if (array == null) return out
    for (i in 0 until array.size()) {
      if (array.getType(i) != ReadableType.Map) continue
      val map = array.getMap(i) ?: continue
      val count = if (map.hasKey("count") && !map.isNull("count") && map.getType("count") == ReadableType.Number) {
        map.getInt("count")
      } else null
      out.add(RivoLiveGroupListView.Row(
        id = if (map.hasKey("id")) map.getString("id") ?: "" else "",
        label = if (map.hasKey("label")) map.getString("label") ?: "" else "",
        count = count,
        divider = map.hasKey("divider") && !map.isNull("divider") && map.getBoolean("divider"),
        pinned = map.hasKey("pinned") && !map.isNull("pinned") && map.getBoolean("pinned"),
        locked = map.hasKey("locked") && !map.isNull("locked") && map.getBoolean("locked"),
      ))
    }
    return out
  }

  @ReactProp(name = "activeId")
  fun setActiveId(view: RivoLiveGroupListView, value: String?) {
    view.setActiveId(value)
  }

  // Requests focus imperatively when the prop is true.
  @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
  fun setHasTVPreferredFocus(view: RivoLiveGroupListView, value: Boolean) {
    // A false value does nothing, so switching the prop off does not take focus away.
    if (value) view.requestFocusPreferred()
  }

  @ReactProp(name = "focusNonce")
  fun setFocusNonce(view: RivoLiveGroupListView, value: ReadableMap?) {
    // Ignored unless value is a non-null number; targetId is optional and is passed as null when
    // missing.
    if (value == null || !value.hasKey("value") || value.isNull("value")) return
    if (value.getType("value") != ReadableType.Number) return
    val targetId = if (value.hasKey("targetId") && !value.isNull("targetId")) value.getString("targetId") else null
    view.setFocusNonce(value.getInt("value"), targetId)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoLiveGroupListView, value: Boolean) {
    view.setCovered(value)
  }

  @ReactProp(name = "bandHeight", defaultInt = 0)
  fun setBandHeight(view: RivoLiveGroupListView, value: Int) {
    view.setBandHeight(value)
  }

  /**
   * Only focus and select events are registered, so this view exposes no exit or paging events to
   * JavaScript.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    MapBuilder.builder<String, Any>()
      .put("onRowFocus", MapBuilder.of("registrationName", "onRowFocus"))
      .put("onRowSelect", MapBuilder.of("registrationName", "onRowSelect"))
      .build()

  companion object {
    private const val REACT_CLASS = "RivoLiveGroupList"
  }
}
