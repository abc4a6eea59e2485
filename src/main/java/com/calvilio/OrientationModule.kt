/*
 * Native module exposed to JS as RivoOrientation. It offers one-shot calls that lock the activity
 * orientation or toggle immersive system bars on the UI thread, plus a listener-counted sensor
 * feed. addListener and removeListeners keep a count: the first listener starts an
 * OrientationEventListener, and reaching zero stops it. Both changes run on the UI queue thread,
 * which is where the listener field is touched. Sensor angles are bucketed into landscape or
 * portrait, and only changes reach JS as RivoDeviceOrientation events.
 */
package com.calvilio

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class OrientationModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "RivoOrientation"

    // ── lock / immersive ────────────────────────────────────────────────────

    @ReactMethod
    fun lock(mode: String) {
        // Without a current activity the call is silently dropped.
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            // Any mode other than the two names unlocks to unspecified, e.g. "auto" or an empty
            // string.
            activity.requestedOrientation = when (mode) {
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "portrait"  -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else        -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    @ReactMethod
    fun setImmersive(on: Boolean) {
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // WindowInsetsController is API 30+; older devices use SystemUiVisibility flags.
                val controller = activity.window.insetsController ?: return@runOnUiThread
                if (on) {
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(WindowInsets.Type.systemBars())
                } else {
                    controller.show(WindowInsets.Type.systemBars())
                }
            } else {
                // Turning immersive off leaves only LAYOUT_STABLE, which clears the hide and
                // fullscreen flags.
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility = if (on)
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                else
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    // ── sensor ──────────────────────────────────────────────────────────────

    private var listener: OrientationEventListener? = null
    private var listenerCount = 0
    var lastEmitted: String? = null

    @ReactMethod
    fun addListener(eventName: String) {
        // Only the 0→1 transition starts the sensor; later adds just increase the count.
        if (++listenerCount == 1) startSensor()
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Clamped at zero, e.g. removing 3 with 2 registered gives 0. Fractional counts are
        // truncated by toInt().
        listenerCount = maxOf(0, listenerCount - count.toInt())
        if (listenerCount == 0) stopSensor()
    }

    private fun startSensor() {
        ctx.runOnUiQueueThread {
            if (listener != null) return@runOnUiQueueThread
            val onChange = object : OrientationEventListener(ctx) {
                override fun onOrientationChanged(degrees: Int) {
                    if (degrees == ORIENTATION_UNKNOWN) return
                    // Angles between the bands, e.g. 40 or 200, return without emitting, so the
                    // last reported orientation stands until the device clearly enters another
                    // band.
                    val next = when {
                        degrees in 65..115  -> "landscape" // landscape-primary
                        degrees in 245..295 -> "landscape" // landscape-reverse
                        degrees <= 25 || degrees >= 335 -> "portrait"
                        else -> return // mid-tilt: ignore
                    }
                    // Only changes are sent; e.g. readings of 90 then 100 emit landscape once.
                    if (next != lastEmitted) {
                        lastEmitted = next
                        emit(next)
                    }
                }
            }
            // If the device cannot detect orientation, the listener is stored but never enabled,
            // so no events arrive while stopSensor can still clear it.
            if (onChange.canDetectOrientation()) onChange.enable()
            listener = onChange
        }
    }

    private fun stopSensor() {
        ctx.runOnUiQueueThread {
            listener?.disable()
            listener = null
            // Reset so that the first reading after a restart is emitted even if it matches the
            // last one sent.
            lastEmitted = null
        }
    }

    fun emit(orientation: String) {
        // Events are dropped when no React instance is active.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
           .emit("RivoDeviceOrientation", orientation)
    }

    /**
     * Stops the sensor when the module is torn down, whatever the listener count.
     */
    override fun invalidate() {
        stopSensor()
        super.invalidate()
    }
}
