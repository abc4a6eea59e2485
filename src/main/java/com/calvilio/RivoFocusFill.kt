/*
 * Wraps another drawable with the same inset on both sides of each axis, and overrides getPadding
 * to report zero padding and return false, so a view keeps its own padding when this becomes its
 * background.
 */
package com.calvilio

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable

/**
 * Focus fill for a row background: draws [inner] inset by [insetX] / [insetY] and reports no
 * padding, so setting it as a background leaves the row's own padding as it is.
 */
internal class RivoFocusFill(inner: Drawable, insetX: Int, insetY: Int) :
    InsetDrawable(inner, insetX, insetY, insetX, insetY) {

    override fun getPadding(padding: Rect): Boolean {
        padding.set(0, 0, 0, 0)
        return false
    }
}
