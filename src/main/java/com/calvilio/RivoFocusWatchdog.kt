/*
 * Watches global focus changes in the host's window and tells a user's focus move apart from a
 * focus loss, so it can restore focus without fighting the user. Each change updates held. Only a
 * change from held to not held, with nothing newly focused or with the old view detached from the
 * window, queues restore for the next frame. attach needs the host's tree observer and registers
 * once, because it detaches first. It also resets held from the current focus.
 */
package com.calvilio

import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps D-pad focus inside [host] when the focused view is lost rather than moved away.
 *
 * A user's move leaves the old view in the window and focus on another view. A loss leaves
 * nothing focused, or a focused view that was removed from the window (a row that went away).
 * After a loss, while not [coveredNow], focus is given back on the next frame: through [onLost]
 * when it returns true, else to the host itself. A host with nothing focusable (a blocked grid)
 * is not fought.
 */
internal class RivoFocusWatchdog(
    private val host: View,
    private val coveredNow: () -> Boolean,
    private val onLost: (() -> Boolean)?,
) {
    constructor(host: View, coveredNow: () -> Boolean) : this(host, coveredNow, null)

    /** Whether focus was inside the host after the last focus change. */
    private var held = false
    private var observer: ViewTreeObserver? = null

    private val restore = Runnable {
        // Everything is checked again when the runnable runs, because covering, hiding or a focus
        // change may have happened since the post.
        if (coveredNow() || !host.isShown || holdsFocus() || !host.hasFocusable()) return@Runnable
        if (onLost?.invoke() != true) host.requestFocus()
    }

    private val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        val had = held
        held = holdsFocus()
        if (!had || held || coveredNow()) return@OnGlobalFocusChangeListener
        if (newFocus == null || oldFocus?.isAttachedToWindow != true) {
            // Removing first keeps at most one restore queued when several losses arrive before
            // the next frame.
            host.removeCallbacks(restore)
            host.post(restore)
        }
    }

    // A row recycled while it held focus leaves hasFocus() true with nothing focused below.
    private fun holdsFocus() = host.findFocus() != null

    fun attach() {
        detach()
        held = holdsFocus()
        observer = host.viewTreeObserver.also { it.addOnGlobalFocusChangeListener(listener) }
    }

    fun detach() {
        observer?.takeIf { it.isAlive }?.removeOnGlobalFocusChangeListener(listener)
        observer = null
        host.removeCallbacks(restore)
    }
}
