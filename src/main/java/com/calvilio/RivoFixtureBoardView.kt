package com.calvilio

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import java.util.Locale
import kotlin.math.roundToInt

// ── Shared fixture-board constants and helpers ──────────────────────

private const val CREST_ART_PX = 92
private const val CREST_RADIUS_DP = 3f
/**
 * The radius is larger than any half-height, which makes both ends fully round.
 */
private const val PILL_RADIUS_DP = 999f
private const val ROW_RADIUS_DP = 10f
private const val TAG_BELL = "rivoFxBell"
private const val TAG_MAIN = "rivoFxMain"
private const val WEBP_ACCEPT = "image/webp,image/*;q=0.8"

internal val FOCUS_RING_COLOR = Color.parseColor("#FFFFFF")
internal val FOCUS_INK_COLOR = Color.parseColor("#111113")
internal val TEXT_PRIMARY_COLOR = Color.parseColor("#F5F5F7")
internal val TEXT_SECONDARY_COLOR = Color.parseColor("#9A9AA2")
internal val GOLD_COLOR = Color.parseColor("#E8B44A")
internal val LIVE_COLOR = Color.parseColor("#E8484A")
internal val DANGER_COLOR = Color.parseColor("#E85C4A")
internal val SURFACE_COLOR = Color.parseColor("#131316")
internal val SURFACE_RAISED_COLOR = Color.parseColor("#1E1E22")
/**
 * An alpha of 36 out of 255 is about 14% white over the surface.
 */
internal val OUTLINE_COLOR = Color.argb(36, 255, 255, 255)
internal val WHITE_WASH_COLOR = Color.argb(10, 255, 255, 255)
internal val WHITE_CHIP_COLOR = Color.argb(20, 255, 255, 255)
internal val INK_WASH_COLOR = Color.argb(26, 0, 0, 0)
internal val GOLD_SOFT_COLOR = Color.argb(36, 232, 180, 74)
internal val LIVE_EDGE_COLOR = Color.argb(128, 232, 72, 74)

/**
 * This rounds to the nearest pixel. For example, 10dp at density 1.5 gives 15px.
 */
internal fun View.dpi(value: Float): Int =
    (value * resources.displayMetrics.density).roundToInt()

/**
 * This is recomputed on each read. At density 1.5, 2.5dp is 3.75, which rounds to 4px.
 */
internal val View.FOCUS_INSET_PX: Int
    get() = dpi(2.5f)

internal fun View.roundedFill(color: Int, radiusDp: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpi(radiusDp).toFloat()
        setColor(color)
    }

internal fun View.roundedStroke(fill: Int, stroke: Int, radiusDp: Float, strokeWidthPx: Int): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpi(radiusDp).toFloat()
        setColor(fill)
        setStroke(strokeWidthPx, stroke)
    }

// 64-bit FNV-1a hash of the key, used as a stable row id.
internal fun rivoRowStableId(key: String): Long {
    // This is the FNV-1a offset basis written as a signed Long. An empty key returns it unchanged.
    var hash = -3750763034362895579L
    for (ch in key) {
        // The multiply wraps modulo 2^64. Each UTF-16 char is mixed in whole, so non-ASCII keys
        // hash differently from byte-wise FNV.
        hash = (hash xor ch.code.toLong()) * 1099511628211L
    }
    return hash
}

// Proxied image URLs get a WebP Accept header; other URIs are passed to Glide as-is.
internal fun rivoGlideModel(uri: String?): Any? {
    // A null or empty URI yields no model at all.
    if (uri.isNullOrEmpty()) return null
    // The marker is matched anywhere in the string, not only in the path.
    return if (uri.contains("/img?u=")) {
        GlideUrl(uri, LazyHeaders.Builder().addHeader("Accept", WEBP_ACCEPT).build())
    } else uri
}

// Normalises sport names and their aliases to one canonical key.
internal fun rivoCanonicalSport(raw: String): String {
    // Lowercasing uses Locale.ROOT so the device locale cannot alter letters. Spaces, underscores
    // and hyphens are removed, so "Formula 1" becomes "formula1" and then "f1". Unknown names come
    // back in this normalised form.
    val key = Regex("[\\s_-]").replace(raw.trim().lowercase(Locale.ROOT), "")
    return when (key) {
        "icehockey", "hockey" -> "icehockey"
        "soccer", "football" -> "football"
        "fighting", "mma" -> "mma"
        "f1", "motorsport", "formula1" -> "f1"
        else -> key
    }
}
