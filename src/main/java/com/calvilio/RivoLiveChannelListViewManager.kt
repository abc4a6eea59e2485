/*
 * Bridges the RivoLiveChannelList JavaScript component to RivoLiveChannelListView. Each @ReactProp
 * setter checks and converts bridge maps and arrays into the view's Row and Epg values and passes
 * them on. A rowSet update is applied only if the view accepts its version, so a rejected version
 * leaves both totalCount and the rows unchanged. The manager holds no state of its own.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RivoLiveChannelListViewManager : SimpleViewManager<RivoLiveChannelListView>() {
  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext) =
    RivoLiveChannelListView(context)

  @ReactProp(name = "rowSet")
  fun setRowSet(view: RivoLiveChannelListView, value: ReadableMap?) {
    // A missing version key becomes Int.MIN_VALUE, and a null rowSet also reaches here, so
    // acceptRowsVersion decides whether unversioned or absent updates are applied.
    val version = if (value?.hasKey("version") == true) value.getInt("version") else Int.MIN_VALUE
    if (!view.acceptRowsVersion(version)) return
    // totalCount is assigned before setRows, so the view already holds the new count when the rows
    // arrive; a missing key gives 0.
    val totalCount = if (value?.hasKey("totalCount") == true) value.getInt("totalCount") else 0
    view.totalCount = totalCount
    view.setRows(parseRows(value?.getArray("rows")))
  }

  /**
   * Entries that are not maps are skipped, so the result can be shorter than the input, and a null
   * array gives an empty list. Missing or null id and name become empty strings, and favorite
   * becomes false.
   */
  private fun parseRows(array: ReadableArray?): List<RivoLiveChannelListView.Row> {
    val out = ArrayList<RivoLiveChannelListView.Row>(array?.size() ?: 0)
    if (array == null) return out
    for (i in 0 until array.size()) {
      if (array.getType(i) != ReadableType.Map) continue
      val map = array.getMap(i) ?: continue
      // number is kept only when it is present, non-null and numeric; a string such as "12" yields
      // null instead of failing.
      val number = if (map.hasKey("number") && !map.isNull("number") && map.getType("number") == ReadableType.Number) {
        map.getInt("number")
      } else null
      out.add(RivoLiveChannelListView.Row(
        id = if (map.hasKey("id")) map.getString("id") ?: "" else "",
        name = if (map.hasKey("name")) map.getString("name") ?: "" else "",
        number = number,
        logoUrl = if (map.hasKey("logoUrl") && !map.isNull("logoUrl")) map.getString("logoUrl") else null,
        favorite = map.hasKey("favorite") && !map.isNull("favorite") && map.getBoolean("favorite"),
      ))
    }
    return out
  }

  @ReactProp(name = "epgRows")
  fun setEpgRows(view: RivoLiveChannelListView, value: ReadableArray?) {
    // A null epgRows is ignored, so the view keeps the EPG rows it last received instead of being
    // cleared.
    if (value == null) return
    val out = ArrayList<RivoLiveChannelListView.Epg>(value.size())
    for (i in 0 until value.size()) {
      if (value.getType(i) != ReadableType.Map) continue
      val map = value.getMap(i) ?: continue
      out.add(RivoLiveChannelListView.Epg(
        id = if (map.hasKey("id")) map.getString("id") ?: "" else "",
        title = if (map.hasKey("title")) map.getString("title") ?: "" else "",
        progress = if (map.hasKey("progress") && map.getType("progress") == ReadableType.Number) map.getInt("progress") else 0,
        blank = map.hasKey("blank") && !map.isNull("blank") && map.getBoolean("blank"),
      ))
    }
    view.setEpgRows(out)
  }

  @ReactProp(name = "playingId")
  fun setPlayingId(view: RivoLiveChannelListView, value: String?) {
    view.playingId = value
  }

  @ReactProp(name = "exitEvents", defaultBoolean = false)
  fun setExitEvents(view: RivoLiveChannelListView, value: Boolean) {
    view.exitEvents = value
  }

  @ReactProp(name = "focusNonce")
  fun setFocusNonce(view: RivoLiveChannelListView, value: ReadableMap?) {
    // Acts only on a numeric value: for example, {value: 3, targetId: "a"} calls setFocusNonce(3,
    // "a"), while a missing or null value does nothing.
    if (value == null || !value.hasKey("value") || value.isNull("value")) return
    if (value.getType("value") != ReadableType.Number) return
    val targetId = if (value.hasKey("targetId") && !value.isNull("targetId")) value.getString("targetId") else null
    view.setFocusNonce(value.getInt("value"), targetId)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoLiveChannelListView, value: Boolean) {
    view.covered = value
  }

  @ReactProp(name = "bandHeight", defaultInt = 0)
  fun setBandHeight(view: RivoLiveChannelListView, value: Int) {
    view.setBandHeight(value)
  }

  /**
   * Registers each direct event under a JavaScript prop of the same name, so handlers such as
   * onRowFocus or onExitLeft receive what the view dispatches under these names.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    MapBuilder.builder<String, Any>()
      .put("onRowFocus", MapBuilder.of("registrationName", "onRowFocus"))
      .put("onRowSelect", MapBuilder.of("registrationName", "onRowSelect"))
      .put("onRowLong", MapBuilder.of("registrationName", "onRowLong"))
      .put("onNeedMore", MapBuilder.of("registrationName", "onNeedMore"))
      .put("onFocusDropped", MapBuilder.of("registrationName", "onFocusDropped"))
      .put("onExitLeft", MapBuilder.of("registrationName", "onExitLeft"))
      .put("onExitRight", MapBuilder.of("registrationName", "onExitRight"))
      .put("onExitUp", MapBuilder.of("registrationName", "onExitUp"))
      .put("onExitDown", MapBuilder.of("registrationName", "onExitDown"))
      .build()

  companion object {
    private const val REACT_CLASS = "RivoLiveChannelList"
  }
}
