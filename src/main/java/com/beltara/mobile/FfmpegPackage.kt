/*
 * Hands React Native the app's four native modules, each built with the same application context,
 * and supplies no view managers.
 */
package com.beltara.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FfmpegPackage : ReactPackage {
  override fun createNativeModules(c: ReactApplicationContext): List<NativeModule> =
    listOf(FfmpegModule(c), NodeShimModule(c), TikTokModule(c), ShopeeModule(c))

  override fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
