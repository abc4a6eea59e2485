/*
 * Exposes RivoFocusGridView to React Native as RivoFocusGrid. Each prop setter converts the
 * JavaScript value and forwards it to one view method. Items become Poster objects, a null debug
 * tag becomes empty, and the focus props go to the view's entry, nonce, block and cover setters.
 * The four direct events declared here are the names the view dispatches.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Surface: <RivoFocusGrid items columns onCellFocus onCellSelect onExitLeft onNeedMore />
 */
class RivoFocusGridViewManager : SimpleViewManager<RivoFocusGridView>() {

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): RivoFocusGridView =
        RivoFocusGridView(context)

    /** Decodes the poster maps and pushes them to the view; entries that are
     *  not maps are skipped. */
    @ReactProp(name = "items")
    fun setItems(view: RivoFocusGridView, value: ReadableArray?) {
        val items = mutableListOf<RivoFocusGridView.Poster>()
        if (value != null) {
            for (i in 0 until value.size()) {
                if (value.getType(i) != ReadableType.Map) continue
                val m = value.getMap(i) ?: continue
                // A missing id or title becomes an empty string. posterUrl and badge are null when
                // missing or null, and rating is read only when it is a number.
                items.add(
                    RivoFocusGridView.Poster(
                        id = if (m.hasKey("id")) m.getString("id") ?: "" else "",
                        posterUrl = if (m.hasKey("posterUrl") && !m.isNull("posterUrl"))
                            m.getString("posterUrl") else null,
                        title = if (m.hasKey("title")) m.getString("title") ?: "" else "",
                        rating = if (m.hasKey("rating") && m.getType("rating") == ReadableType.Number)
                            m.getDouble("rating") else null,
                        badge = if (m.hasKey("badge") && !m.isNull("badge"))
                            m.getString("badge") else null,
                    )
                )
            }
        }
        // The whole list is handed over in one call; the view decides whether it is unchanged, an
        // append or a full replacement.
        view.setItems(items)
    }

    /**
     * The default matches the view's own starting column count.
     */
    @ReactProp(name = "columns", defaultInt = RivoFocusGridView.DEFAULT_COLUMNS)
    fun setColumns(view: RivoFocusGridView, value: Int) {
        view.setColumns(value)
    }

    @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
    fun setHasTVPreferredFocus(view: RivoFocusGridView, value: Boolean) {
        // A false value is ignored; only true asks for entry focus, which the view grants once per
        // instance.
        if (value) {
            view.requestFocusPreferred()
        }
    }

    @ReactProp(name = "focusNonce", defaultInt = 0)
    fun setFocusNonce(view: RivoFocusGridView, value: Int) {
        // The view ignores 0, the default, as well as any repeat of the last nonce.
        view.setFocusNonce(value)
    }

    @ReactProp(name = "blockFocus", defaultBoolean = false)
    fun setBlockFocus(view: RivoFocusGridView, value: Boolean) {
        // Blocking drops focus from the cells; unblocking refocuses the last focused cell unless
        // the grid is covered.
        view.setFocusBlocked(value)
    }

    @ReactProp(name = "covered", defaultBoolean = false)
    fun setCovered(view: RivoFocusGridView, value: Boolean) {
        view.setCovered(value)
    }

    @ReactProp(name = "debugTag")
    fun setDebugTag(view: RivoFocusGridView, value: String?) {
        // A null tag becomes empty, which turns the overlay off.
        view.setDebugTag(value ?: "")
    }

    /**
     * Registers each event name as a direct event, with the same name used as its JavaScript
     * handler prop.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("onCellFocus", MapBuilder.of("registrationName", "onCellFocus"))
            .put("onCellSelect", MapBuilder.of("registrationName", "onCellSelect"))
            .put("onExitLeft", MapBuilder.of("registrationName", "onExitLeft"))
            .put("onNeedMore", MapBuilder.of("registrationName", "onNeedMore"))
            .build()

    companion object {
        private const val REACT_CLASS = "RivoFocusGrid"
    }
}
