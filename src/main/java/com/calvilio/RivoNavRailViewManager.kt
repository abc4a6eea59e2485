/*
 * Maps the RivoNavRail props onto a RivoNavRailView and declares its three direct events. Items
 * arrive as route and label pairs. They are filtered so that every kept entry has a non-blank
 * route, and then handed to the view as one replacement list in their original order. The
 * remaining props pass straight through.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager for the nav rail. Props:
 *  • items       – ReadableArray of {route, label}
 *  • activeRoute – String
 *  • brandLabel  – String
 *  • focusNonce / covered
 * Events: onItemSelect, onRequestContent, onExpandedChange.
 */
class RivoNavRailViewManager : SimpleViewManager<RivoNavRailView>() {
  companion object {
    private const val REACT_CLASS = "RivoNavRail"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RivoNavRailView {
    return RivoNavRailView(context)
  }

  @ReactProp(name = "items")
  fun setItems(view: RivoNavRailView, value: ReadableArray?) {
    val next = mutableListOf<RivoNavRailView.Item>()
    if (value != null) {
      for (index in 0 until value.size()) {
        // Non-map entries are skipped, so a stray value in the array does not break the rest.
        if (value.getType(index) != ReadableType.Map) continue
        val item = value.getMap(index) ?: continue
        val route = if (item.hasKey("route")) item.getString("route") ?: "" else ""
        // A blank route drops the entry, so {route: "  ", label: "Home"} never reaches the view. A
        // missing label only becomes an empty string.
        if (route.isBlank()) continue
        val label = if (item.hasKey("label")) item.getString("label") ?: "" else ""
        next.add(RivoNavRailView.Item(route, label))
      }
    }
    view.setItems(next)
  }

  @ReactProp(name = "activeRoute")
  fun setActiveRoute(view: RivoNavRailView, value: String?) {
    // A null route is forwarded unchanged, with no fallback applied here.
    view.setActiveRoute(value)
  }

  @ReactProp(name = "brandLabel")
  fun setBrandLabel(view: RivoNavRailView, value: String?) {
    view.setBrandLabel(value)
  }

  @ReactProp(name = "focusNonce", defaultInt = 0)
  fun setFocusNonce(view: RivoNavRailView, value: Int) {
    view.setFocusNonce(value)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoNavRailView, value: Boolean) {
    view.setCovered(value)
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Each key serves as both the native event name and the JavaScript handler name.
    return MapBuilder.builder<String, Any>()
      .put("onItemSelect", MapBuilder.of("registrationName", "onItemSelect"))
      .put("onRequestContent", MapBuilder.of("registrationName", "onRequestContent"))
      .put("onExpandedChange", MapBuilder.of("registrationName", "onExpandedChange"))
      .build()
  }
}
