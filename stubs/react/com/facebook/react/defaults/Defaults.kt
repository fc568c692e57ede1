/*
 * Stand-in for React Native's default host entry points (see ../React.kt): the host keeps the
 * packages and, on its first start, makes one ReactApplicationContext with their native modules.
 */
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override var currentReactContext: ReactContext? = null

      @Synchronized
      override fun start(): ReactContext = currentReactContext ?: ReactApplicationContext(context).also { rc ->
        currentReactContext = rc
        for (p in packageList) for (m in p.createNativeModules(rc)) rc.addNativeModule(m)
      }
    }
}

object DefaultNewArchitectureEntryPoint {
  @JvmStatic val fabricEnabled: Boolean = true
}

class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
