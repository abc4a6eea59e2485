/*
 * Gives React Native a single view manager, RivoRowListViewManager, and no native modules; adding
 * this package to the app's package list makes that manager's component available.
 */
package com.calvilio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers `RivoRowListViewManager`, the D-pad focus list.
 */
class RivoFocusListPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(RivoRowListViewManager())
}
