/*
 * Stand-in for React Native's host API (the JS engine, bridge and renderer are native code that
 * cannot run on a JVM): the members of com.facebook.react that the app calls. The delegate does
 * the host's real work for the activity: it builds the modules once, keeps the current activity and
 * forwards activity results and new intents; the root view stays blank.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  /** The context made by the first start, holding every package's native modules. */
  val currentReactContext: ReactContext?
  fun start(): ReactContext
}

/** Autolinking's generated list: no autolinked library is known, so it starts empty. */
class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage> get() = ArrayList()
}

/** There are no native libraries to load on a JVM. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}

open class ReactActivityDelegate(private val activity: Activity, @Suppress("UNUSED_PARAMETER") mainComponentName: String?) {
  private val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    host.start()
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() { host.currentReactContext?.onHostResume(activity) }

  open fun onDestroy() { host.currentReactContext?.onHostDestroy(activity) }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    host.currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  open fun onNewIntent(intent: Intent): Boolean {
    val c = host.currentReactContext ?: return false
    c.onNewIntent(intent)
    return true
  }
}
