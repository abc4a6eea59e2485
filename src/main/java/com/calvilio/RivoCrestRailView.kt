package com.calvilio

import android.graphics.Color
import android.widget.TextView
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

private const val RAIL_CREST_ART_PX = 92
private const val RAIL_WEBP_ACCEPT = "image/webp,image/*;q=0.8"

internal val RAIL_SURFACE_RAISED_COLOR = Color.parseColor("#1E1E22")
internal val RAIL_OUTLINE_COLOR = Color.argb(36, 255, 255, 255)
internal val RAIL_LIVE_COLOR = Color.parseColor("#E8484A")

/** Applies an exact line height in pixels. */
internal fun TextView.applyLineHeight(px: Int) {
    // A zero or negative value leaves line spacing unchanged.
    if (px <= 0) return
    // Extra spacing is the difference between the wanted height and the font's natural line height.
    val natural = paint.getFontMetricsInt(null)
    // For example, px 24 with a natural line height of 19 adds 5px of spacing. A multiplier of 1
    // keeps the font's own height.
    setLineSpacing((px - natural).toFloat(), 1f)
}

/** Builds a Glide model, adding the Accept: image/webp header for resized WebP URLs. */
internal fun railGlideModel(uri: String?): Any? {
    // Null or empty input gives no model.
    if (uri.isNullOrEmpty()) return null
    // Only URLs containing "/img?u=" get the Accept header. All others pass through as plain
    // strings.
    return if (uri.contains("/img?u=")) {
        GlideUrl(uri, LazyHeaders.Builder().addHeader("Accept", RAIL_WEBP_ACCEPT).build())
    } else uri
}
