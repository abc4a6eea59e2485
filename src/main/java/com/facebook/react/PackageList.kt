/*
 * Builds a fresh list on every read of packages, so a caller that appends changes only its own
 * copy.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The package list that React Native's autolinking generates into an app. This app links no JS
 * package with native code, so it holds React Native's core package alone; MainApplication
 * appends the app's own packages.
 */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
