/*
 * Turns the props of the RivoMediaRail component into calls on a RivoMediaRailView and declares
 * the four direct events that view can send back. On every update the items array is rebuilt as
 * one full replacement list of MediaItem values. Each field is read through the string, boolean
 * and number helpers at the bottom, which treat a missing, null or wrongly typed field as absent.
 * The scalar props pass through unchanged.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RivoMediaRailViewManager : SimpleViewManager<RivoMediaRailView>() {
  companion object {
    private const val REACT_CLASS = "RivoMediaRail"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RivoMediaRailView {
    return RivoMediaRailView(context)
  }

  @ReactProp(name = "items")
  fun setItems(view: RivoMediaRailView, value: ReadableArray?) {
    val next = mutableListOf<RivoMediaRailView.MediaItem>()
    if (value != null) {
      for (index in 0 until value.size()) {
        // Entries that are not maps are skipped rather than failing the whole update, so [1, {id:
        // "a"}] yields a list of one item.
        if (value.getType(index) != ReadableType.Map) continue
        val item = value.getMap(index) ?: continue
        // Only id, kind and title get fallbacks ("", "poster", ""). Ids are not checked for blanks
        // or duplicates, so two cards may carry the same id.
        next.add(
          RivoMediaRailView.MediaItem(
            id = string(item, "id") ?: "",
            kind = string(item, "kind") ?: "poster",
            title = string(item, "title") ?: "",
            imageUrl = string(item, "imageUrl"),
            subtitle = string(item, "subtitle"),
            overlayLeft = string(item, "overlayLeft"),
            overlayRight = string(item, "overlayRight"),
            badge = string(item, "badge"),
            live = boolean(item, "live"),
            rating = number(item, "rating"),
            progressPercent = number(item, "progressPercent"),
            marked = boolean(item, "marked"),
            round = boolean(item, "round"),
          ),
        )
      }
    }
    view.setItems(next)
  }

  @ReactProp(name = "contentInset", defaultInt = 0)
  fun setContentInset(view: RivoMediaRailView, value: Int) {
    view.setContentInset(value)
  }

  @ReactProp(name = "bandHeight", defaultInt = 0)
  fun setBandHeight(view: RivoMediaRailView, value: Int) {
    view.setBandHeight(value)
  }

  @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
  fun setHasTVPreferredFocus(view: RivoMediaRailView, value: Boolean) {
    // Only a true value acts here; setting the prop back to false leaves focus where it is.
    if (value) view.requestPreferredFocus()
  }

  @ReactProp(name = "focusNonce", defaultInt = 0)
  fun setFocusNonce(view: RivoMediaRailView, value: Int) {
    view.setFocusNonce(value)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoMediaRailView, value: Boolean) {
    view.setCovered(value)
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Each key is both the native event name and the JavaScript prop name that receives it.
    return MapBuilder.builder<String, Any>()
      .put("onCardFocus", MapBuilder.of("registrationName", "onCardFocus"))
      .put("onCardSelect", MapBuilder.of("registrationName", "onCardSelect"))
      .put("onExitUp", MapBuilder.of("registrationName", "onExitUp"))
      .put("onExitDown", MapBuilder.of("registrationName", "onExitDown"))
      .build()
  }

  /**
   * The type test runs before the read, so a mistyped field counts as absent: "4.5" for rating
   * gives null and "true" for live gives false.
   */
  private fun string(map: ReadableMap, key: String): String? =
    if (map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.String) {
      map.getString(key)
    } else {
      null
    }

  private fun boolean(map: ReadableMap, key: String): Boolean =
    map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Boolean && map.getBoolean(key)

  private fun number(map: ReadableMap, key: String): Double? =
    if (map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Number) {
      map.getDouble(key)
    } else {
      null
    }
}
