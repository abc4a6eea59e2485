/*
 * Bridges key events from the activity to JS through a static slot that holds the current module.
 * Each new module takes the slot. invalidate clears it only while this module still holds it, so a
 * newer module keeps the slot. handleKeyEvent reads the slot. handle emits down and up actions
 * while JS has subscriptions, then reports whether the key belongs to JS.
 */
package com.calvilio

import android.view.KeyEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Forwards remote keys to JS as `RivoTvKey` events `{ keyCode, action, repeatCount }` while JS
 * listens. MainActivity hands every key to [handleKeyEvent]; keys that no native view handles
 * (media transport, channel, digits, menu, info, guide) are consumed there and left to JS.
 */
class TvKeysModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "RivoTvKeys"

    /**
     * Number of JS subscriptions. Keys are forwarded while this is above zero.
     */
    private var listenerCount = 0

    init {
        // The newest instance wins; an older one still in the slot is simply replaced.
        live = this
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Each subscription counts whatever its event name.
        listenerCount++
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Clamped at zero so that extra removals cannot make the count negative.
        listenerCount = maxOf(0, listenerCount - count.toInt())
    }

    private fun handle(event: KeyEvent): Boolean {
        // With no subscriber or no active React instance, nothing is sent or consumed, so the
        // framework handles even the JS keys.
        if (listenerCount == 0 || !ctx.hasActiveReactInstance()) return false
        // Actions other than down and up are not emitted, but the key can still be consumed below.
        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> "down"
            KeyEvent.ACTION_UP -> "up"
            else -> null
        }
        // Every down and up is emitted, D-pad keys included; the return value decides only whether
        // the framework sees the key as well.
        if (action != null) {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("RivoTvKey", Arguments.createMap().apply {
                    putInt("keyCode", event.keyCode)
                    putString("action", action)
                    putInt("repeatCount", event.repeatCount)
                })
        }
        // D-pad, centre, enter and BACK are never in this set: the views and React Native's back
        // handling need them.
        return event.keyCode in JS_KEYS || event.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9
    }

    override fun invalidate() {
        // The identity check keeps an older module's invalidate from clearing a newer module's
        // slot.
        if (live === this) live = null
        super.invalidate()
    }

    companion object {
        /** The module of the running React instance, if any. */
        @Volatile
        private var live: TvKeysModule? = null

        private val JS_KEYS = setOf(
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_RECORD,
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
            KeyEvent.KEYCODE_CHANNEL_UP,
            KeyEvent.KEYCODE_CHANNEL_DOWN,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_GUIDE,
        )

        /** Returns true when the key was forwarded to JS and must not reach the framework. */
        @JvmStatic
        fun handleKeyEvent(event: KeyEvent): Boolean = live?.handle(event) ?: false
    }
}
