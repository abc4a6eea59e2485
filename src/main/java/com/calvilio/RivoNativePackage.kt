/*
 * Registers the app's ten Rivo view managers with React Native and exposes no native modules. A
 * view manager left out of this list cannot be rendered from JavaScript, so each new one must be
 * added here.
 */
package com.calvilio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RivoNativePackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = emptyList()
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(
      RivoPanelListViewManager(),
      RivoEpgDayViewManager(),
      RivoLiveGroupListViewManager(),
      RivoLiveChannelListViewManager(),
      RivoMediaRailViewManager(),
      RivoNavRailViewManager(),
      RivoFixtureBoardViewManager(),
      RivoCountryGridViewManager(),
      RivoCrestRailViewManager(),
      RivoRowListViewManager(),
    )
}
