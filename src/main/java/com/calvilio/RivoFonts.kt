/*
 * Hands out system typefaces through a map keyed by family and style, so each combination is
 * created once and then shared by every caller. Weighted faces use a separate "@" key form, so
 * "sans-serif:true" and "sans-serif@700" never collide.
 */
package com.calvilio

import android.content.Context
import android.graphics.Typeface
import android.os.Build

/**
 * The app's typefaces. No font file ships with the app, so these are the system's faces, each
 * built once and shared.
 */
internal object RivoFonts {
    private val cache = HashMap<String, Typeface>()

    private fun face(family: String, bold: Boolean): Typeface =
        cache.getOrPut("$family:$bold") {
            Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    fun body(context: Context, bold: Boolean = false): Typeface = face("sans-serif", bold)

    /** Weight-based faces need API 28; earlier versions get bold from weight 600. */
    fun bodyWeight(context: Context, weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later each weight gets its own cache entry, derived from the regular
            // body face.
            cache.getOrPut("sans-serif@$weight") { Typeface.create(body(context), weight, false) }
        } else {
            body(context, weight >= 600)
        }

    fun mono(context: Context, bold: Boolean = false): Typeface = face("monospace", bold)

    fun display(context: Context, bold: Boolean = false): Typeface = face("sans-serif-condensed", bold)
}
