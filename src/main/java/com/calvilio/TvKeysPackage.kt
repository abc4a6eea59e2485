/*
 * Supplies a new TvKeysModule for each React application context it is given, and that module then
 * takes over the slot that TvKeysModule.handleKeyEvent reads.
 */
package com.calvilio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers `TvKeysModule` with React Native. This package provides no view managers.
 */
class TvKeysPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(TvKeysModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
