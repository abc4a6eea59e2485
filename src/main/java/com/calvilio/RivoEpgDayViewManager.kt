/*
 * Translates React props into calls on a RivoEpgDayView, which JS creates under the name
 * RivoEpgDay. The day list and the programme rows are separate props with separate version gates,
 * so either one can be applied without re-reading the other. After its gate passes, each array
 * entry is read into a Day or a Row, with defaults for missing fields. Focus nonces, cover state,
 * band height and the empty label pass straight through, and eight direct events are exported for
 * the view to fire.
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
 * RivoEpgDayView — Android view manager.
 * =====================================
 *
 * Props:
 *   daySet:  { version, days: [{ offset, label }], selectedOffset: number }
 *   rowSet:  { version, rows: [{ id, title, meta, flag, reminder }], nowIndex, pending }
 *   focusNonce: { value, target } programmatic focus move from TS.
 *   covered, bandHeight, noProgrammeLabel.
 *
 * Events:
 *   onDayFocus
 *   onProgrammeFocus
 *   onProgrammeSelect
 *   onExitLeft
 *   onExitRight
 *   onExitUp
 *   onExitDown
 *   onPaneFocusChanged
 */
class RivoEpgDayViewManager : SimpleViewManager<RivoEpgDayView>() {

    companion object {
        private const val REACT_CLASS = "RivoEpgDay"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): RivoEpgDayView =
        RivoEpgDayView(context)

    // ── The day board ───────────────────────────────────────────────
    // Skips the rebuild when the view does not accept the set's version.
    @ReactProp(name = "daySet")
    fun setDaySet(view: RivoEpgDayView, value: ReadableMap?) {
        // Only the key's presence is checked here; absence becomes Int.MIN_VALUE, which
        // acceptDaysVersion still sees, and a rejected version leaves the day board unchanged.
        val version = if (value != null && value.hasKey("version")) {
            value.getInt("version")
        } else Int.MIN_VALUE
        if (!view.acceptDaysVersion(version)) return
        val daysList = mutableListOf<RivoEpgDayView.Day>()
        // A null array yields an empty day list, which is still handed to the view.
        val daysArray: ReadableArray? = value?.getArray("days")
        if (daysArray != null) {
            for (index in 0 until daysArray.size()) {
                // Non-map entries are skipped. A day without a numeric offset gets offset 0 and a
                // missing label becomes an empty string, so several malformed days can share
                // offset 0.
                if (daysArray.getType(index) == ReadableType.Map) {
                    val item = daysArray.getMap(index) ?: continue
                    daysList.add(RivoEpgDayView.Day(
                        offset = if (item.hasKey("offset") && item.getType("offset") == ReadableType.Number)
                            item.getInt("offset") else 0,
                        label  = if (item.hasKey("label"))  item.getString("label") ?: "" else ""
                    ))
                }
            }
        }
        // selectedOffset falls back to 0 when it is absent or null, the same value given to days
        // that have no offset.
        val selectedOffset = if (value != null && value.hasKey("selectedOffset") && !value.isNull("selectedOffset"))
            value.getInt("selectedOffset") else 0
        view.setDaySet(daysList, selectedOffset)
    }

    // ── Selection-dependent rows ────────────────────────────────────
    @ReactProp(name = "rowSet")
    fun setRowSet(view: RivoEpgDayView, value: ReadableMap?) {
        // Version-gate first, before the array parse.
        val version = if (value != null && value.hasKey("version")) {
            value.getInt("version")
        } else Int.MIN_VALUE
        // A rejected version returns before the rows, nowIndex and pending are read, so none of
        // them change on the view.
        if (!view.acceptRowsVersion(version)) return
        val rowsList = mutableListOf<RivoEpgDayView.Row>()
        val rowsArray: ReadableArray? = value?.getArray("rows")
        if (rowsArray != null) {
            for (index in 0 until rowsArray.size()) {
                if (rowsArray.getType(index) == ReadableType.Map) {
                    val item = rowsArray.getMap(index) ?: continue
                    // A missing id or title becomes "" and meta is null when absent or null. Both
                    // flags are false unless present and true.
                    rowsList.add(RivoEpgDayView.Row(
                        id       = if (item.hasKey("id"))    item.getString("id")    ?: "" else "",
                        title    = if (item.hasKey("title")) item.getString("title") ?: "" else "",
                        meta     = if (item.hasKey("meta") && !item.isNull("meta")) item.getString("meta") else null,
                        flag     = item.hasKey("flag")     && !item.isNull("flag")     && item.getBoolean("flag"),
                        reminder = item.hasKey("reminder") && !item.isNull("reminder") && item.getBoolean("reminder"),
                    ))
                }
            }
        }
        // nowIndex falls back to -1 when absent or null; isLoading is true only for a present,
        // non-null pending that reads as true.
        val nowIndex  = if (value != null && value.hasKey("nowIndex")  && !value.isNull("nowIndex"))  value.getInt("nowIndex") else -1
        val isLoading = value != null && value.hasKey("pending")  && !value.isNull("pending") && value.getBoolean("pending")
        view.setRowSet(rowsList, nowIndex, isLoading)
    }

    @ReactProp(name = "focusNonce")
    fun setFocusNonce(view: RivoEpgDayView, value: ReadableMap?) {
        // Only a numeric value triggers a focus move; target is optional and is passed as null
        // when it is missing or null.
        if (value != null && value.hasKey("value") && !value.isNull("value") &&
            value.getType("value") == ReadableType.Number
        ) {
            val target = if (value.hasKey("target") && !value.isNull("target"))
                value.getString("target") else null
            view.setFocusNonce(value.getInt("value"), target)
        }
    }

    @ReactProp(name = "covered", defaultBoolean = false)
    fun setCovered(view: RivoEpgDayView, value: Boolean) {
        view.setCovered(value)
    }

    // Band height is a static layout token handed to the view.
    @ReactProp(name = "bandHeight", defaultInt = 0)
    fun setBandHeight(view: RivoEpgDayView, value: Int) {
        view.setBandHeight(value)
    }

    // Text shown when there is no programme; null becomes an empty label.
    @ReactProp(name = "noProgrammeLabel")
    fun setNoProgrammeLabel(view: RivoEpgDayView, value: String?) {
        view.setNoProgrammeLabel(value ?: "")
    }

    /**
     * Eight direct events, each registered under its own name; a JS handler fires only for names
     * the view dispatches exactly as listed here.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("onDayFocus",        MapBuilder.of("registrationName", "onDayFocus"))
            .put("onProgrammeFocus",  MapBuilder.of("registrationName", "onProgrammeFocus"))
            .put("onProgrammeSelect", MapBuilder.of("registrationName", "onProgrammeSelect"))
            .put("onExitLeft",        MapBuilder.of("registrationName", "onExitLeft"))
            .put("onExitRight",       MapBuilder.of("registrationName", "onExitRight"))
            .put("onExitUp",          MapBuilder.of("registrationName", "onExitUp"))
            .put("onExitDown",        MapBuilder.of("registrationName", "onExitDown"))
            .put("onPaneFocusChanged", MapBuilder.of("registrationName", "onPaneFocusChanged"))
            .build()
}
