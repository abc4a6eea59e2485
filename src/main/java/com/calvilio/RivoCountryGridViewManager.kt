/*
 * Exposes RivoCountryGridView to React Native as RivoCountryGrid. It turns JS props into calls on
 * the view and registers the direct events onCardFocus, onCardSelect and onExitUp. The items prop
 * is converted into a list of Cell values, which the view receives whole on each update.
 */
package com.calvilio

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RivoCountryGridViewManager : SimpleViewManager<RivoCountryGridView>() {

    companion object {
        private const val REACT_CLASS = "RivoCountryGrid"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): RivoCountryGridView =
        RivoCountryGridView(context)

    @ReactProp(name = "items")
    fun setItems(view: RivoCountryGridView, value: ReadableArray?) {
        val cells = mutableListOf<RivoCountryGridView.Cell>()
        // A null array sends an empty list to the view.
        if (value != null) {
            for (i in 0 until value.size()) {
                // Entries that are not maps are skipped, so every item after a skipped entry sits
                // one index lower than in the JS array.
                if (value.getType(i) != ReadableType.Map) continue
                val m = value.getMap(i) ?: continue
                // Missing, null or non-string text fields become empty strings, except logoUrl,
                // which stays null. bucket is true only for a real boolean true.
                cells.add(
                    RivoCountryGridView.Cell(
                        id = m.string("id") ?: "",
                        flag = m.string("flag") ?: "",
                        name = m.string("name") ?: "",
                        countLabel = m.string("countLabel") ?: "",
                        bucket = m.boolean("bucket"),
                        logoUrl = m.string("logoUrl"),
                    ),
                )
            }
        }
        view.setItems(cells)
    }

    @ReactProp(name = "columns", defaultInt = RivoCountryGridView.DEFAULT_COLUMNS)
    fun setColumns(view: RivoCountryGridView, columns: Int) {
        view.setColumns(columns)
    }

    @ReactProp(name = "hasTVPreferredFocus", defaultBoolean = false)
    fun setHasTVPreferredFocus(view: RivoCountryGridView, pref: Boolean) {
        // False is ignored, so clearing the prop does not take focus away.
        if (pref) view.requestFocusPreferred()
    }

    @ReactProp(name = "focusNonce", defaultInt = 0)
    fun setFocusNonce(view: RivoCountryGridView, nonce: Int) {
        view.setFocusNonce(nonce)
    }

    @ReactProp(name = "covered", defaultBoolean = false)
    fun setCovered(view: RivoCountryGridView, cov: Boolean) {
        view.setCovered(cov)
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("onCardFocus", MapBuilder.of("registrationName", "onCardFocus"))
            .put("onCardSelect", MapBuilder.of("registrationName", "onCardSelect"))
            .put("onExitUp", MapBuilder.of("registrationName", "onExitUp"))
            .build()

    /**
     * Returns null when the key is absent, null or not a string; e.g. a number 5 gives null.
     */
    private fun ReadableMap.string(key: String): String? =
        if (hasKey(key) && !isNull(key) && getType(key) == ReadableType.String) getString(key) else null

    private fun ReadableMap.boolean(key: String): Boolean =
        hasKey(key) && !isNull(key) && getType(key) == ReadableType.Boolean && getBoolean(key)
}
