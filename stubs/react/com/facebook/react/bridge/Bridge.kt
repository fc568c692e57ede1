/*
 * Stand-in for React Native's bridge API (see ../React.kt): the members of
 * com.facebook.react.bridge that the app calls. ReactContext keeps the native modules, the current
 * activity and the activity event listeners, and delivers emitted events to the listeners that
 * the JS side adds; maps and arrays hold plain values that the JS side reads back.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

interface JavaScriptModule

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val modules = LinkedHashMap<String, NativeModule>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val jsListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()
  @Volatile private var activity: WeakReference<Activity>? = null

  private val deviceEmitter = object : RCTDeviceEventEmitter {
    // Listeners run at once on the emitting thread here, while React Native delivers events to the
    // JS side asynchronously.
    override fun emit(eventName: String, data: Any?) { jsListeners[eventName]?.forEach { it(data) } }
  }

  val currentActivity: Activity? get() = activity?.get()
  val nativeModules: Collection<NativeModule> get() = modules.values

  fun addNativeModule(module: NativeModule) { modules[module.getName()] = module }

  /** What the JS side finds under NativeModules[name]. */
  fun getNativeModule(name: String): NativeModule? = modules[name]

  /**
   * Returns this context's one emitter; any JavaScriptModule other than RCTDeviceEventEmitter
   * makes the cast throw, while React Native hands out a proxy for any JS module interface.
   */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEmitter)

  /** What the JS side's DeviceEventEmitter.addListener(eventName, listener) does. */
  fun addEventListener(eventName: String, listener: (Any?) -> Unit) {
    jsListeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(listener)
  }

  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }

  fun onHostResume(activity: Activity) { this.activity = WeakReference(activity) }

  fun onHostDestroy(activity: Activity) { if (currentActivity === activity) this.activity = null }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (l in activityListeners) l.onActivityResult(activity, requestCode, resultCode, data)
  }

  fun onNewIntent(intent: Intent) { for (l in activityListeners) l.onNewIntent(intent) }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

/**
 * The context is dropped here, and getReactApplicationContext is absent, while React Native's base
 * module keeps the context and returns it from that method.
 */
abstract class ReactContextBaseJavaModule(@Suppress("UNUSED_PARAMETER") context: ReactApplicationContext) : NativeModule

object UiThreadUtil {
  @JvmStatic fun runOnUiThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
}

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
  fun size(): Int
  fun getString(index: Int): String?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)
  fun pushMap(map: ReadableMap?)
}

/** A value as the JS side sees it: maps and arrays, nested ones too, as HashMap and ArrayList. */
fun plain(v: Any?): Any? = when (v) {
  is ReadableMap -> v.toHashMap()
  is ReadableArray -> v.toArrayList()
  else -> v
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun toHashMap() = values.mapValuesTo(HashMap()) { plain(it.value) }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()
  override fun size() = values.size
  override fun getString(index: Int) = values[index] as String?
  override fun pushString(value: String?) { values.add(value) }
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toArrayList() = values.mapTo(ArrayList()) { plain(it) }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

  /** The argument arrays that the JS side passes to native methods. */
  @JvmStatic fun fromList(list: List<String?>): WritableArray = JavaOnlyArray().apply { list.forEach { pushString(it) } }
}
