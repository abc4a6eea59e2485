/*
 * Translates React props into calls on a RivoCrestRailView, which JS creates under the name
 * RivoCrestRail. The rowSet prop is checked against the view's version gate before anything is
 * parsed. Each item map is then read field by field into a CrestItem, with missing or wrong-typed
 * fields falling back to defaults or null, and the whole list replaces the view's items. The other
 * props pass straight through, the two focus props acting only on a true or numeric value, and
 * four direct events are exported for the view to fire.
 */
package com.calvilio

import android.graphics.Color
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * RivoCrestRailView — Android view manager.
 * ========================================
 *
 * Props:
 *   rowSet:  { version, items: [{ id, kind, title, subtitle, crestUrl, crest2Url, meta, score,
 *              kickoff, status, live, followed, rounded, tint, count }] }
 *   contentInset, bandHeight, tileWidth: layout tokens handed to the view.
 *   hasTVPreferredFocus: initial focus anchor.
 *   focusNonce: { value, targetId } focus move signal.
 *   covered: whether the rail is covered.
 *
 * Events:
 *   onCardFocus
 *   onCardSelect
 *   onExitUp
 *   onExitDown
 */
class RivoCrestRailViewManager : SimpleViewManager<RivoCrestRailView>() {

    companion object {
        /**
         * The string getName returns, which is the component name JS uses for this view.
         */
        private const val REACT_CLASS = "RivoCrestRail"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): RivoCrestRailView =
        RivoCrestRailView(context)

    // ── The card set ────────────────────────────────────────────────
    // Skips the rebuild when the view does not accept the set's version.
    @ReactProp(name = "rowSet")
    fun setRowSet(view: RivoCrestRailView, value: ReadableMap?) {
        // A missing, null or non-numeric version becomes Int.MIN_VALUE and is still passed to
        // acceptRowsVersion, so the view alone decides whether an unversioned set is applied.
        val version = if (value != null && value.hasKey("version") && !value.isNull("version") &&
            value.getType("version") == ReadableType.Number
        ) value.getInt("version") else Int.MIN_VALUE
        // A rejected version leaves the view's current cards as they are, and no item is read.
        if (!view.acceptRowsVersion(version)) return
        // items is used only when it is a real array; anything else leaves rows null, and the view
        // then gets an empty list, which replaces the current cards rather than keeping them.
        val rows = if (value != null && value.hasKey("items") && !value.isNull("items") &&
            value.getType("items") == ReadableType.Array
        ) value.getArray("items") else null
        val rowList = mutableListOf<RivoCrestRailView.CrestItem>()
        if (rows != null) {
            for (index in 0 until rows.size()) {
                // Entries that are not maps, or whose map reads as null, are skipped, so rowList
                // can be shorter than the JS array: [card, 5, card] yields two cards.
                if (rows.getType(index) == ReadableType.Map) {
                    val item = rows.getMap(index) ?: continue
                    // A field of the wrong type reads as absent, so an id sent as the number 7
                    // becomes an empty id. count is read as a double and truncated toward zero by
                    // toInt, so 3.9 gives 3.
                    rowList.add(
                        RivoCrestRailView.CrestItem(
                            id       = readString(item, "id") ?: "",
                            kind     = readString(item, "kind") ?: "league",
                            title    = readString(item, "title") ?: "",
                            subtitle = readString(item, "subtitle"),
                            crestUrl = readString(item, "crestUrl"),
                            crest2Url = readString(item, "crest2Url"),
                            meta     = readString(item, "meta"),
                            score    = readString(item, "score"),
                            kickoff  = readString(item, "kickoff"),
                            status   = readString(item, "status"),
                            isLive   = readBoolean(item, "live"),
                            isFollowed = readBoolean(item, "followed"),
                            isRounded = readBoolean(item, "rounded"),
                            avatarTint = readString(item, "tint")?.let { parseColorOrNull(it) },
                            matchCount = readNumber(item, "count")?.toInt(),
                        )
                    )
                }
            }
        }
        view.setItems(rowList)
    }

    // ── Rail inset ──────────────────────────────────────────────────
    @ReactProp(name = "contentInset", defaultInt = 0)
    fun setContentInset(view: RivoCrestRailView, value: Int) {
        view.setContentInset(value)
    }

    @ReactProp(name = "bandHeight", defaultInt = 0)
    fun setBandHeight(view: RivoCrestRailView, value: Int) {
        view.setBandHeight(value)
    }

    @ReactProp(name = "tileWidth", defaultInt = 0)
    fun setTileWidth(view: RivoCrestRailView, value: Int) {
        view.setTileWidth(value)
    }

    @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
    fun setHasTVPreferredFocus(view: RivoCrestRailView, value: Boolean) {
        // Only true acts; setting the prop back to false releases nothing, and the view decides
        // what repeated requests do.
        if (value) view.requestPreferredFocus()
    }

    @ReactProp(name = "focusNonce")
    fun setFocusNonce(view: RivoCrestRailView, value: ReadableMap?) {
        // Nothing is forwarded unless value is a number, and then targetId is ignored too; when
        // value is present, targetId may still be null.
        if (value != null && value.hasKey("value") && !value.isNull("value") &&
            value.getType("value") == ReadableType.Number
        ) {
            view.setFocusNonce(value.getInt("value"), readString(value, "targetId"))
        }
    }

    @ReactProp(name = "covered", defaultBoolean = false)
    fun setCovered(view: RivoCrestRailView, value: Boolean) {
        view.setCovered(value)
    }

    /**
     * Each event is registered as a direct event whose registrationName equals its key, so the JS
     * handler prop has the same name as the event.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("onCardFocus",   MapBuilder.of("registrationName", "onCardFocus"))
            .put("onCardSelect",  MapBuilder.of("registrationName", "onCardSelect"))
            .put("onExitUp",      MapBuilder.of("registrationName", "onExitUp"))
            .put("onExitDown",    MapBuilder.of("registrationName", "onExitDown"))
            .build()

    /**
     * Returns null for a missing key, an explicit null or any non-string type, so each caller
     * picks its own default.
     */
    private fun readString(map: ReadableMap, key: String): String? {
        return if (map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.String) {
            map.getString(key)
        } else null
    }

    /**
     * Anything but an actual boolean true yields false, including the string "true" and the number
     * 1.
     */
    private fun readBoolean(map: ReadableMap, key: String): Boolean {
        return map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Boolean && map.getBoolean(key)
    }

    /**
     * Numbers come back as Double even when JS sent an integer; callers convert them.
     */
    private fun readNumber(map: ReadableMap, key: String): Double? {
        return if (map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Number) {
            map.getDouble(key)
        } else null
    }

    /**
     * An unrecognised colour string makes Color.parseColor throw IllegalArgumentException, and an
     * empty one StringIndexOutOfBoundsException. Both are mapped to null so one bad tint cannot
     * abort the whole row set.
     */
    private fun parseColorOrNull(value: String): Int? =
        try {
            Color.parseColor(value)
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: StringIndexOutOfBoundsException) {
            null
        }
}
