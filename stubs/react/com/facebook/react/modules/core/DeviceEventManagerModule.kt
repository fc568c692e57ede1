/*
 * Stand-in for React Native's device event emitter (see ../../React.kt): ReactContext.getJSModule
 * hands out one that delivers each event to the listeners the JS side added for its name.
 */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
