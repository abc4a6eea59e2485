/*
 * Exposes a native fixture board view to React Native under the name held in REACT_CLASS. The rows
 * prop arrives as an array of maps, and setRows turns each map entry into a BoardRow. Each field
 * is filled by one of three typed readers, which give null (or false for flags) when a key is
 * absent, null or of another type. The whole list is then handed to the view in one call. Two
 * boolean props pass straight to view methods, and four direct events are declared so the
 * JavaScript side can register handlers for them.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Surfaces `<RivoFixtureBoard />`. The rows cross as an array of maps tagged
 * by `kind`.
 */
class RivoFixtureBoardViewManager : SimpleViewManager<RivoFixtureBoardView>() {

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RivoFixtureBoardView =
    RivoFixtureBoardView(context)

  @ReactProp(name = "rows")
  fun setRows(view: RivoFixtureBoardView, value: ReadableArray?) {
    // Built fresh on each prop update and handed over whole, so the view never sees a partial
    // list.
    val out = ArrayList<RivoFixtureBoardView.BoardRow>()
    if (value != null) {
      for (index in 0 until value.size()) {
        // Entries that are not maps are skipped.
        if (value.getType(index) != ReadableType.Map) continue
        // getMap may still yield null even for a map entry; such entries are skipped as well.
        val map = value.getMap(index) ?: continue
        // Only kind and id get defaults, fixture and empty. Every other string is null unless
        // present as a string, every flag is false unless it is a true boolean, and count is null
        // unless it is a number.
        out.add(
          RivoFixtureBoardView.BoardRow(
            kind = map.string("kind") ?: "fixture",
            id = map.string("id") ?: "",
            title = map.string("title"),
            logoUrl = map.string("logoUrl"),
            sport = map.string("sport"),
            count = map.int("count"),
            selectable = map.boolean("selectable"),
            level = map.string("level"),
            homeTeam = map.string("homeTeam"),
            awayTeam = map.string("awayTeam"),
            homeLogo = map.string("homeLogo"),
            awayLogo = map.string("awayLogo"),
            single = map.boolean("single"),
            big = map.string("big"),
            bigTone = map.string("bigTone"),
            sub = map.string("sub"),
            subTone = map.string("subTone"),
            bellVisible = map.boolean("bellVisible"),
            bellSet = map.boolean("bellSet"),
            bellBusy = map.boolean("bellBusy"),
            bellFailed = map.boolean("bellFailed"),
          )
        )
      }
    }
    // An absent or null rows prop sends an empty list rather than leaving the old rows in place.
    view.setRows(out)
  }

  @ReactProp(name = "covered", defaultBoolean = false)
  fun setCovered(view: RivoFixtureBoardView, value: Boolean) {
    view.setCovered(value)
  }

  @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
  fun setHasTVPreferredFocus(view: RivoFixtureBoardView, value: Boolean) {
    // A false value does nothing; only true asks the view for preferred focus.
    if (value) view.requestPreferredFocus()
  }

  /**
   * Declares the four events as direct events, each registered under its own name as the
   * JavaScript handler prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    MapBuilder.builder<String, Any>()
      .put("onRowFocus", MapBuilder.of("registrationName", "onRowFocus"))
      .put("onRowSelect", MapBuilder.of("registrationName", "onRowSelect"))
      .put("onBellSelect", MapBuilder.of("registrationName", "onBellSelect"))
      .put("onExitUp", MapBuilder.of("registrationName", "onExitUp"))
      .build()

  /**
   * Typed read: null for a missing key, a null value or any non-string value, so a wrongly typed
   * prop never throws here.
   */
  private fun ReadableMap.string(key: String): String? =
    if (hasKey(key) && !isNull(key) && getType(key) == ReadableType.String) getString(key) else null

  /**
   * Short-circuits, so getBoolean runs only after the key is known to hold a boolean; every other
   * case reads as false.
   */
  private fun ReadableMap.boolean(key: String): Boolean =
    hasKey(key) && !isNull(key) && getType(key) == ReadableType.Boolean && getBoolean(key)

  /**
   * Number values are read through getInt; a missing, null or non-number value gives null.
   */
  private fun ReadableMap.int(key: String): Int? =
    if (hasKey(key) && !isNull(key) && getType(key) == ReadableType.Number) getInt(key) else null

  companion object {
    /**
     * Component name the JavaScript side uses for this view.
     */
    private const val REACT_CLASS = "RivoFixtureBoard"
  }
}
