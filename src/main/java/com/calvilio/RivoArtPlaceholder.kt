/*
 * Checks whether an artwork URL is usable and paints a flat colour drawable where it is not.
 * artUrl is the only gate, and isMissing and the Glide model built by callers both go through it.
 * show marks the view with a private drawable type, so that clear later removes only that
 * drawable. failureListener runs the same show when a Glide request fails.
 */
package com.calvilio

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * The plain placeholder shown where artwork is missing: no usable URL, or a load that failed.
 */
internal object RivoArtPlaceholder {
    private val PLACEHOLDER_COLOR = Color.parseColor("#2C2C33")

    /** A trimmed http(s) URL with a host, or null for blank or unusable input. */
    fun artUrl(uri: String?): String? {
        // Null and whitespace-only input both become empty here, so one check covers them; the
        // trimmed form is what gets returned.
        val url = uri?.trim().orEmpty()
        if (url.isEmpty()) return null
        val parsed = Uri.parse(url)
        val scheme = parsed.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        return if (parsed.host.isNullOrEmpty()) null else url
    }

    fun isMissing(uri: String?): Boolean = artUrl(uri) == null

    fun show(image: ImageView) {
        // FIT_XY stretches the solid colour over the whole view; clear later puts the caller's
        // scale type back.
        image.scaleType = ImageView.ScaleType.FIT_XY
        image.setImageDrawable(Placeholder())
    }

    /** Undoes [show] on a recycled view before real art loads into it. */
    fun clear(image: ImageView, scaleType: ImageView.ScaleType) {
        // Only the placeholder's own type is removed, so a drawable already set by Glide stays.
        if (image.drawable is Placeholder) image.setImageDrawable(null)
        image.scaleType = scaleType
    }

    /** Shows the placeholder when Glide fails to load into [image]. */
    fun failureListener(image: ImageView): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ): Boolean {
                show(image)
                // Handled here, so Glide does not replace the placeholder with its error drawable.
                return true
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean = false
        }

    /**
     * It is a distinct subclass rather than a bare ColorDrawable, so clear can recognise it by
     * type.
     */
    private class Placeholder : ColorDrawable(PLACEHOLDER_COLOR)
}
