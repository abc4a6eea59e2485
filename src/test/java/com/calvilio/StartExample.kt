package com.calvilio

import android.view.KeyEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, as far as it runs on a desktop JVM: Android creates MainApplication from the
 * manifest and launches MainActivity; React Native's part is played by [StandInReactHost]. Prints
 * the React names created from MainApplication's packages, then mounts a media rail, sends it keys
 * and prints what JS receives. Run: mvn -B -ntp -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val host = StandInReactHost.launch()
    // Prints the classes Android actually created from the manifest.
    println("application: ${host.activity.application.javaClass.name}, activity: ${host.activity.javaClass.name}")
    println("native modules: ${host.modules.joinToString { it.name }}")
    println("view managers: ${host.managers.joinToString { it.name }}")

    val rail = host.mount<RivoMediaRailView>(
      "RivoMediaRail",
      "items", JavaOnlyArray.of(
        JavaOnlyMap.of("id", "m1", "title", "First", "kind", "poster"),
        JavaOnlyMap.of("id", "m2", "title", "Second", "kind", "poster", "rating", 7.4),
      ),
      "hasTVPreferredFocus", true,
    )
    // The three keys move to the second item, press it and then leave upward; whatever the rail
    // sends for them is printed below.
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    host.press(KeyEvent.KEYCODE_DPAD_CENTER)
    host.press(KeyEvent.KEYCODE_DPAD_UP)
    println("mounted ${rail.javaClass.simpleName} #${rail.id}; events JS receives:")
    // Prints every recorded event, device events included, not just the rail's.
    host.context.events.forEach { println("  ${it.name} ${it.data}") }
  }
}
