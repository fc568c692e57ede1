/*
 * Starts the app for each test as the system and the installer would: MainApplication, then
 * MainActivity, with Debian's ffmpeg as libffmpeg.so in nativeLibraryDir and the stand-in encoder
 * registered. Promises and events are read as the JS side reads them.
 */
package com.beltara.mobile

import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.plain
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInEncoder

class Rejected(message: String?) : Exception(message)

class TestPromise : Promise {
  val result = CompletableFuture<Any?>()
  override fun resolve(value: Any?) { result.complete(plain(value)) }
  override fun reject(code: String, message: String?) { result.completeExceptionally(Rejected(message)) }
  override fun reject(code: String, throwable: Throwable?) { reject(code, throwable?.message) }
  override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  lateinit var activity: MainActivity
  lateinit var rc: ReactContext
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  @Before
  fun startApp() {
    val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
    val so = File(lib, "libffmpeg.so")
    if (!so.exists()) Files.createSymbolicLink(so.toPath(), Paths.get("/usr/bin/ffmpeg"))
    app.applicationInfo.nativeLibraryDir = lib.path
    // FileProvider keeps the first test's data folder in a static cache
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    StandInEncoder.register()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    rc = app.reactHost.currentReactContext!!
    for (name in listOf("ffmpegProgress", "apkProgress", "nodeProc")) {
      rc.addEventListener(name) { events.add(name to (it as ReadableMap).toHashMap()) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String) = rc.getNativeModule(name) as T

  /** Runs the main looper until the call settles; a rejection is thrown as Rejected. */
  fun await(timeoutMs: Long = 30_000, call: (Promise) -> Unit): Any? {
    val p = TestPromise()
    call(p)
    val end = System.currentTimeMillis() + timeoutMs
    while (!p.result.isDone) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < end) { "not settled in $timeoutMs ms" }
      Thread.sleep(5)
    }
    return try { p.result.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause!! }
  }

  /** A file in cache/update/ and its FileProvider content URI. */
  fun served(name: String, bytes: ByteArray): Uri {
    val f = File(app.cacheDir, "update/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return FileProvider.getUriForFile(app, "com.beltara.mobile.fileprovider", f)
  }

  fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

  fun ffprobe(file: String, vararg args: String) = ProcessBuilder(listOf("ffprobe", "-v", "error") + args + file)
    .start().inputStream.bufferedReader().readText().trim()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }
}
