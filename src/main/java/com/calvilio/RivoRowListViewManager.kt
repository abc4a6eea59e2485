/*
 * Maps RivoRowList props onto a RivoRowListView and declares its five direct events. Rows are
 * rebuilt into a full replacement list using typed string and boolean readers. Focus is driven by
 * a focusNonce map that pairs a number with an optional target row id, and both are forwarded to
 * the view together.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RivoRowListViewManager : SimpleViewManager<RivoRowListView>() {
  companion object {
    private const val REACT_CLASS = "RivoRowList"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RivoRowListView {
    return RivoRowListView(context)
  }

  @ReactProp(name = "rows")
  fun setRows(view: RivoRowListView, value: ReadableArray?) {
    val next = mutableListOf<RivoRowListView.Row>()
    if (value != null) {
      for (i in 0 until value.size()) {
        if (value.getType(i) != ReadableType.Map) continue
        val row = value.getMap(i) ?: continue
        // Rows without a string id are dropped. The media rail manager, by contrast, defaults a
        // missing id to an empty string.
        val id = string(row, "id") ?: continue
        // The fallbacks are kind "item", title "" and imageShape "none". Every other optional
        // string stays null, and gold is false unless it is a real boolean true.
        next.add(
          RivoRowListView.Row(
            id = id,
            kind = string(row, "kind") ?: "item",
            title = string(row, "title") ?: "",
            subtitle = string(row, "subtitle"),
            meta = string(row, "meta"),
            tag = string(row, "tag"),
            tagTone = string(row, "tagTone"),
            imageUrl = string(row, "imageUrl"),
            imageShape = string(row, "imageShape") ?: "none",
            actionLabel = string(row, "actionLabel"),
            gold = boolean(row, "gold"),
          ),
        )
      }
    }
    view.setRows(next)
  }

  @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
  fun setHasTVPreferredFocus(view: RivoRowListView, value: Boolean) {
    // Only true requests focus; false leaves the current focus alone.
    if (value) view.requestPreferredFocus()
  }

  @ReactProp(name = "focusNonce")
  fun setFocusNonce(view: RivoRowListView, value: ReadableMap?) {
    // The prop is ignored unless value is a number, so null, {} or {value: "3"} leave the view
    // untouched. {value: 3} focuses with no target, while {value: 4, targetId: "r7"} passes the id
    // as well.
    if (value == null || !value.hasKey("value") || value.isNull("value")) return
    if (value.getType("value") != ReadableType.Number) return
    val targetId =
      if (value.hasKey("targetId") && !value.isNull("targetId")) value.getString("targetId") else null
    view.setFocusNonce(value.getInt("value"), targetId)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoRowListView, value: Boolean) {
    view.setCovered(value)
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Each key is both the native event name and the JavaScript handler name.
    return MapBuilder.builder<String, Any>()
      .put("onRowFocus", MapBuilder.of("registrationName", "onRowFocus"))
      .put("onRowSelect", MapBuilder.of("registrationName", "onRowSelect"))
      .put("onRowAction", MapBuilder.of("registrationName", "onRowAction"))
      .put("onExitUp", MapBuilder.of("registrationName", "onExitUp"))
      .put("onEndReached", MapBuilder.of("registrationName", "onEndReached"))
      .build()
  }

  /**
   * A field of the wrong type reads as absent. For example, a numeric id makes the row above get
   * dropped.
   */
  private fun string(map: ReadableMap, key: String): String? =
    if (map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.String) {
      map.getString(key)
    } else {
      null
    }

  private fun boolean(map: ReadableMap, key: String): Boolean =
    map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Boolean && map.getBoolean(key)
}
