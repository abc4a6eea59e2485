/*
 * Supplies React Native's host: the autolinked package list plus six local packages, the "index"
 * JS entry module, developer support off, and New Architecture and Hermes on. onCreate initialises
 * SoLoader with the merged native-library mapping, then the custom image pipeline, then the New
 * Architecture entry point. FrescoImagePipeline.initialize logs and swallows its own failures, so
 * the last step runs either way.
 */
package com.calvilio

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Local native packages, registered explicitly.
              add(OrientationPackage())
              add(TvKeysPackage())
              add(SpeechPackage())
              add(RivoFocusListPackage())
              add(RivoFocusGridPackage())
              add(RivoNativePackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Obtained on each read from the application context and the host above.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    FrescoImagePipeline.initialize(this)
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()
  }
}
