package com.calvilio

import android.text.TextUtils
import android.view.View
import android.widget.TextView

/** Toggles the title marquee, doing nothing when the selection state and
 *  ellipsize mode already match the requested state. */
fun TextView.setTitleMarquee(on: Boolean) {
    // It returns early only when both selection and ellipsize already match. A stale ellipsize
    // still gets rewritten.
    if (isSelected == on) {
        val wanted = if (on) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        if (ellipsize == wanted) return
    }
    if (on) {
        // A marquee scrolls only while the TextView is selected, so both must change together.
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isSelected = true
    } else {
        isSelected = false
        ellipsize = TextUtils.TruncateAt.END
    }
    // Force a fresh measure + layout at the current bounds so the new
    // ellipsize mode takes effect. Skipped before the first layout.
    val w = width
    val h = height
    if (w > 0 && h > 0) {
        measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }
}
