/*
 * Stand-ins for React Native's native runtime (Hermes, JSI and Fabric in libreactnative.so), which
 * cannot load on a desktop JVM. Under Robolectric they let Android create MainApplication from the
 * manifest and let the app's own packages, modules and view managers run as React Native drives
 * them, recording what JS would receive. Registered through robolectric.properties and
 * META-INF/services.
 */
package com.calvilio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Before Robolectric creates MainApplication: SoLoader in its test mode, and React Native's
 * feature flags on their JVM accessor instead of the C++ one.
 */
class ReactNativeTestMode : TestEnvironmentLifecyclePlugin {
  /**
   * This runs before the application object is created, so both are ready before MainApplication's
   * own setup touches SoLoader or a feature flag.
   */
  override fun onSetupApplicationState() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
  }
}

/** Stands in for the New Architecture entry point's native half: loading libreactnative.so. */
@Implements(className = "com.facebook.react.defaults.DefaultSoLoader\$Companion")
class ShadowDefaultSoLoader {
  /**
   * Answers with nothing, so no native library load is attempted.
   */
  @Implementation fun maybeLoadSoLibrary() = Unit
}

/** JNI-backed WritableNativeMap cannot be made here; the Java-only map carries the same data. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Every map that a module or view builds through Arguments.createMap is therefore a
     * JavaOnlyMap, which plain can turn into a HashMap.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** An event that JS would receive: from a view (with its tag) or from the device event emitter. */
data class JsEvent(val name: String, val data: Any?, val viewTag: Int = -1)

/**
 * The React context of a running bridgeless instance: modules emit device events through it and
 * views dispatch their events to it; both are recorded in [events]. UI-queue work runs at once.
 */
class StandInReactContext(app: Application) : BridgeReactContext(app), EventDispatcherProvider {
  /**
   * View events and device events are both appended here in the order they happen; tests read the
   * list filtered by view tag or whole.
   */
  val events = mutableListOf<JsEvent>()
  /**
   * Set by the host's onHostResume; null until MainActivity has resumed.
   */
  var activity: Activity? = null

  /**
   * Turns maps into plain HashMaps so tests can compare them with Kotlin maps; any other payload
   * passes through unchanged.
   */
  private fun plain(data: Any?): Any? = if (data is ReadableMap) data.toHashMap() else data

  /**
   * Events dispatch themselves into this emitter, which records each one with its target view's
   * tag; touches are dropped.
   */
  private val emitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      events += JsEvent(eventName, plain(event), targetTag)
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
  }

  /**
   * Only dispatchEvent is answered, and it is answered synchronously, so an event is already
   * recorded when the call that dispatched it returns. Every other dispatcher call gets the
   * proxy's zero value.
   */
  private val dispatcher = proxy(EventDispatcher::class.java) { name, args ->
    if (name == "dispatchEvent") (args[0] as Event<*>).dispatch(emitter)
    null
  }

  /**
   * An emit call with a name and a payload becomes a JsEvent with no view tag.
   */
  private val deviceEmitter = proxy(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { name, args ->
    if (name == "emit") events += JsEvent(args[0] as String, plain(args[1]))
    null
  }

  override fun getEventDispatcher(): EventDispatcher = dispatcher

  /**
   * Every JS module request gets the device event emitter proxy, whatever interface is asked for.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = deviceEmitter as T

  override fun hasActiveReactInstance() = true

  override fun isBridgeless() = true

  override fun getCurrentActivity(): Activity? = activity

  /**
   * Runs the work at once on the caller's thread, so UI-queue work is finished before the caller
   * goes on.
   */
  override fun runOnUiQueueThread(runnable: Runnable) = runnable.run()

  fun eventNames(): List<String> = events.map { it.name }
}

/**
 * Stands in for React Native's ReactHost, whose JS runtime is native. MainApplication's host
 * hands it the package list, as React Native's does; it creates every native module and view
 * manager on a [StandInReactContext], gives MainActivity a surface, and mounts components into
 * that surface with their props, laid out as Fabric lays them out. [press] sends a remote key.
 */
class StandInReactHost(val app: Application, val packages: List<ReactPackage>) {
  val context = StandInReactContext(app).also {
    // React Native's instance sets up its frame callbacks before it creates any module.
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
  }

  /** A BaseReactPackage (React Native's core package) hands out its modules one by one by name. */
  val modules: List<NativeModule> = packages.flatMap { pkg ->
    if (pkg is BaseReactPackage) {
      // Names for which the package returns no module come back null and are skipped.
      pkg.reactModuleInfoProvider.getReactModuleInfos().keys.mapNotNull { pkg.getModule(it, context) }
    } else {
      pkg.createNativeModules(context)
    }
  }
  /**
   * Managers are created once per host, and mount looks them up by their React name.
   */
  val managers: List<ViewManager<*, *>> = packages.flatMap { it.createViewManagers(context) }

  /**
   * Made on the first getView call of any surface and reused for every later one, so all
   * components mount into a single root view.
   */
  private var surface: ReactRootView? = null
  private val devSupport = ReleaseDevSupportManager()
  /**
   * Only the calls named below are answered; every other ReactHost call gets false, 0 or null from
   * the proxy.
   */
  val reactHost: ReactHost = proxy(ReactHost::class.java) { name, args ->
    when (name) {
      "createSurface" -> proxy(ReactSurface::class.java) { call, _ ->
        if (call == "getView") surface ?: ReactRootView(args[0] as Context).also { surface = it } else null
      }
      "onHostResume" -> {
        // MainActivity's resume hands over the activity, which mount, press and key need later.
        context.activity = args[0] as Activity
        null
      }
      "getCurrentReactContext" -> context
      // Developer support is off (MainApplication's host says so), as in a release build.
      "getDevSupportManager" -> devSupport
      else -> null
    }
  }

  /**
   * Throws if read before MainActivity has resumed.
   */
  val activity: Activity get() = context.activity!!
  /**
   * Maps each mounted view to its manager so that update can apply further props to it.
   */
  private val mounted = HashMap<View, ViewManager<View, *>>()
  /**
   * Tags start at 11 and rise by one per mount. events matches on view.id, which holds this tag
   * once the manager has created the view.
   */
  private var nextTag = 11

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = modules.first { it.name == name } as T

  /** Creates the component [name] as React Native does, applies [props] and mounts it. */
  @Suppress("UNCHECKED_CAST")
  fun <V : View> mount(name: String, vararg props: Any?): V {
    // Throws when no manager has that React name.
    val manager = managers.first { it.name == name } as ViewManager<View, *>
    // Passing the activity lets views created here reach it; every view shares the fixed surface
    // id.
    val themed = ThemedReactContext(context, activity, null, SURFACE_ID)
    val view = manager.createView(nextTag++, themed, null, null, null)
    mounted[view] = manager
    // Props are applied before the view is added and laid out, so its first layout already sees
    // them.
    update(view, *props)
    // The surface exists once MainActivity has asked the host for its view.
    val root = surface!!
    root.addView(view)
    // Measured and laid out exactly at the root's current size, so every mounted component fills
    // the surface.
    view.measure(exactly(root.width), exactly(root.height))
    view.layout(0, 0, root.width, root.height)
    // Idling runs posted work, such as RecyclerView layout passes and focus requests, before mount
    // returns.
    idle()
    return view as V
  }

  fun update(view: View, vararg props: Any?) {
    // props alternate name and value, as JavaOnlyMap.of takes them; getValue throws for a view
    // that this host did not mount.
    mounted.getValue(view).updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
    idle()
  }

  fun unmount(view: View) {
    surface!!.removeView(view)
    idle()
  }

  /**
   * A key press and release through MainActivity. An arrow key that nothing consumed moves focus
   * as the window's input stage does: to the view that focus search finds that way.
   */
  fun press(keyCode: Int) {
    // Sends down and then up, idling after each, so a handler that acts on the release sees state
    // left by the press.
    for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
      val handled = activity.dispatchKeyEvent(KeyEvent(action, keyCode))
      val direction = DIRECTIONS[keyCode]
      // Only an arrow key down that nothing consumed moves focus; a release, or a key that was
      // consumed, never does.
      if (!handled && action == KeyEvent.ACTION_DOWN && direction != null) {
        val focused = activity.window.decorView.findFocus()
        // A search that finds nothing, or finds the focused view itself, leaves focus where it is.
        focused?.focusSearch(direction)?.takeIf { it !== focused }?.requestFocus(direction)
      }
      idle()
    }
  }

  /** A single key action through MainActivity, with no focus move of the window's own. */
  fun key(action: Int, keyCode: Int) {
    // Unlike press, an unconsumed arrow key moves no focus here, so tests see what the view alone
    // does with it.
    activity.dispatchKeyEvent(KeyEvent(action, keyCode))
    idle()
  }

  /**
   * Runs everything already due on the main looper without advancing the clock.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs posted work and the next frames, where focus retries land. */
  fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

  /** The events JS received from [view], as name and data. */
  @Suppress("UNCHECKED_CAST")
  fun events(view: View) = context.events.filter { it.viewTag == view.id }.map { it.name to it.data as Map<String, Any?> }

  /** Moves focus to a focusable view at [view]'s right edge, as another component would take it. */
  fun focusOutside(view: View): View {
    // The new view sits one pixel wide at the view's right edge, inside the same parent, so it
    // takes focus directly and a RIGHT search from the view can also reach it.
    val outside = View(activity).apply { isFocusable = true }
    (view.parent as ViewGroup).addView(outside)
    outside.layout(view.width - 1, 0, view.width, 1)
    outside.requestFocus()
    idle()
    return outside
  }

  private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

  companion object {
    const val SURFACE_ID = 1
    // Holds arrow keys only; CENTER and every other key map to nothing and move no focus.
    private val DIRECTIONS = mapOf(
      KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
      KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
      KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
      KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
    )

    /** Launches MainActivity, which asks MainApplication for its React host: this stand-in. */
    fun launch(): StandInReactHost {
      // setup creates, starts and resumes MainActivity, and the resume is what sets the host's
      // activity.
      Robolectric.buildActivity(MainActivity::class.java).setup()
      // The shadow keeps the host made when MainApplication first asked for one; a null here means
      // that request never came.
      return ShadowDefaultReactHost.host!!
    }
  }
}

/** React Native's default host builder, answered with the stand-in; one host per application. */
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    var host: StandInReactHost? = null

    @OptIn(UnstableReactNativeAPI::class)
    @JvmStatic
    @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      isHermesEnabled: Boolean,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<Function1<ReactContext, CxxReactPackage>>,
    ): ReactHost {
      // Reuse depends on the application object, so a host made for an earlier test's application
      // is replaced.
      val app = context.applicationContext as Application
      // Robolectric makes a new application for each test; its host is made on first request.
      return (host?.takeIf { it.app === app } ?: StandInReactHost(app, packageList).also { host = it }).reactHost
    }
  }
}

/** A proxy whose calls go to [call]; anything it leaves unanswered returns a zero value. */
fun <T> proxy(type: Class<T>, call: (String, Array<Any?>) -> Any?): T =
  type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
    when (method.name) {
      "hashCode" -> System.identityHashCode(self)
      "equals" -> self === args?.get(0)
      "toString" -> type.simpleName
      else -> call(method.name, args ?: emptyArray()).takeIf { method.returnType != Void.TYPE }
        ?: when (method.returnType) {
          // A void method drops call's result. A null result, including one from a call that was
          // not answered, falls through to here, where primitive boolean and int returns get false
          // and 0, because a proxy cannot return null for a primitive.
          java.lang.Boolean.TYPE -> false
          Integer.TYPE -> 0
          else -> null
        }
    }
  })

/**
 * The view itself comes first, followed by its subtree depth first.
 */
fun View.descendants(): List<View> =
  listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** The texts on screen under this view, in layout order. */
fun View.shownTexts(): List<String> = when {
  // A hidden or detached view hides its whole subtree, so GONE rows contribute no text.
  !isShown -> emptyList()
  // A TextView counts as a leaf; Button is a TextView, so button labels are included.
  this is TextView -> listOf(text.toString())
  this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
  else -> emptyList()
}

/** How many views of [type] show under this view. */
fun View.count(type: Class<out View>): Int = when {
  // Uses the same visibility rule as shownTexts; a matching view counts once, and its own children
  // are not searched.
  !isShown -> 0
  type.isInstance(this) -> 1
  this is ViewGroup -> (0 until childCount).sumOf { getChildAt(it).count(type) }
  else -> 0
}
