/*
 * Lazily builds one React host from the autolinked package list plus FfmpegPackage, and loads
 * React Native as soon as the application process is created.
 */
package com.beltara.mobile

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply { add(FfmpegPackage()) }
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }

}
