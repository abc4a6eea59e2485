package com.calvilio

import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Must match the component name registered on the JS side.
   */
  override fun getMainComponentName(): String = "Playura"

  /**
   * Input-latency instrumentation. Logs event.eventTime vs the current uptime
   * for d-pad up/down/center key-downs under the "tvperf" tag; a large diff
   * means dispatch of the key was delayed.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Key-ups are skipped. A held key repeats as further key-downs, and each of those is logged
    // too.
    if (event.action == KeyEvent.ACTION_DOWN) {
      val name = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> "up"
        KeyEvent.KEYCODE_DPAD_DOWN -> "down"
        KeyEvent.KEYCODE_DPAD_CENTER -> "center"
        else -> null
      }
      if (name != null) {
        // uptimeMillis uses the same time base as eventTime. For example, t=1000 up=1040 means 40
        // ms passed before dispatch.
        val now = SystemClock.uptimeMillis()
        Log.d("tvperf", "key $name t=${event.eventTime} up=$now")
      }
    }
    // Keys consumed by TvKeysModule are not passed on to the framework.
    if (TvKeysModule.handleKeyEvent(event)) return true
    return super.dispatchKeyEvent(event)
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. Here we use a util class [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable the Fabric Renderer.
          DefaultNewArchitectureEntryPoint.fabricEnabled)
}
