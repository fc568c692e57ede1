/*
 * Connects the React Native layer to native Android work: it runs a bundled ffmpeg binary as a
 * child process, renders through HwRender, imports media from system pickers, plays audio, drives
 * an offscreen WebView, saves to the gallery, installs APK updates and keeps work alive in the
 * background. Slow work runs on a new thread and ends by settling a Promise. Progress reaches JS
 * as "ffmpegProgress" and "apkProgress" events through emit. Each picker works in two steps: a
 * pick method stores its Promise and starts an activity, then onActivityResult (registered in
 * init) claims that Promise by request code. The fields current and hw let cancel reach running
 * work from another thread.
 */
package com.beltara.mobile

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

import kotlin.collections.ArrayDeque
import kotlin.math.min

// รัน ffmpeg ในเครื่องจาก nativeLibraryDir + ส่ง log กลับ
// + นำเข้าคลิป/รูป (document picker) + renderHw ผ่าน HwRender
class FfmpegModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

  @Volatile private var current: Process? = null
  /**
   * Renderer of the hardware render in progress; renderHw sets it before HwRender.run and resets
   * it to null in finally, so cancel only reaches an active render.
   */
  @Volatile private var hw: HwRender? = null
  /**
   * Pending picker promises, one per request code; onActivityResult clears the field before
   * settling it, so each stored Promise is settled at most once.
   */
  private var pickPromise: Promise? = null
  private var multiPromise: Promise? = null
  private var imgPromise: Promise? = null
  /**
   * At most one MediaPlayer and one WebView are kept; playAudio and openWeb release the previous
   * instance before replacing it.
   */
  private var player: MediaPlayer? = null
  private var web: WebView? = null
  /**
   * Request codes passed to startActivityForResult; onActivityResult branches on them and ignores
   * results carrying any other code.
   */
  private val PICK = 4711
  private val PICK_MULTI = 4712
  private val PICK_IMG = 4713
  // id ของ Headless JS task ที่รันอยู่ (-1 = ไม่มี)
  @Volatile private var bgTask = -1

  /**
   * Registering in init means picker results are delivered to onActivityResult for the module's
   * whole lifetime.
   */
  init { ctx.addActivityEventListener(this) }

  override fun getName() = "Ffmpeg"

  /**
   * Maps a tool name to lib<name>.so inside nativeLibraryDir; bin("ffmpeg") is the executable that
   * deviceInfo checks and that run and renderHw launch.
   */
  private fun bin(name: String) = File(ctx.applicationInfo.nativeLibraryDir, "lib$name.so")

  // ===== ส่ง event เข้า JS =====
  private fun emit(name: String, data: WritableMap) {
    // Sent through the device event emitter, so only JS listeners subscribed to this event name
    // receive the map.
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(name, data)
  }

  // ===== อ่าน spec เครื่อง =====
  @ReactMethod
  fun deviceInfo(promise: Promise) {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
    val m = Arguments.createMap()
    m.putString("model", "${Build.MANUFACTURER} ${Build.MODEL}")
    // The SoC fields exist only from API 31; older versions report Build.HARDWARE instead.
    m.putString("soc", if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE)
    m.putInt("sdk", Build.VERSION.SDK_INT)
    // Total bytes divided by 2^30, so 8589934592 bytes reports 8.0; the "ffmpeg" flag lets JS
    // learn whether the binary is present before calling run.
    m.putDouble("ramGb", mi.totalMem / 1073741824.0)
    m.putBoolean("ffmpeg", bin("ffmpeg").exists())
    m.putString("thermal", thermal())
    promise.resolve(m)
  }

  // สถานะความร้อนเครื่อง — PowerManager.currentThermalStatus (Android 10+) / headroom (11+)
  private fun thermal(): String {
    // Thermal status does not exist below API 29, so a plain "-" is returned.
    if (Build.VERSION.SDK_INT < 29) return "-"
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    val st = pm.currentThermalStatus
    // Maps status levels to Thai labels; EMERGENCY, SHUTDOWN and any unknown higher value all fall
    // into the final branch.
    val name = when (st) {
      PowerManager.THERMAL_STATUS_NONE -> "ปกติ"
      PowerManager.THERMAL_STATUS_LIGHT -> "อุ่น"
      PowerManager.THERMAL_STATUS_MODERATE -> "ร้อนปานกลาง"
      PowerManager.THERMAL_STATUS_SEVERE -> "ร้อนมาก"
      PowerManager.THERMAL_STATUS_CRITICAL -> "วิกฤต"
      else -> "ร้อนจัด"
    }
    // Headroom is forecast 0 seconds ahead, i.e. the current value, and is NaN below API 30 or
    // when unsupported, in which case only the label is returned; for example LIGHT with headroom
    // 0.734 gives "อุ่น (headroom 0.73)".
    val hr = if (Build.VERSION.SDK_INT >= 30) pm.getThermalHeadroom(0) else Float.NaN
    return if (hr.isNaN()) name else "$name (headroom ${"%.2f".format(hr)})"
  }

  // ===== คัดลอก assets/testpack ออก filesDir (ไม่ทับไฟล์ที่มีอยู่) =====
  @ReactMethod
  fun prepareTestPack(promise: Promise) {
    // The copy runs on a new thread, and the Promise resolves with the destination path even when
    // every file already existed.
    Thread {
      try {
        val dir = File(ctx.filesDir, "testpack")
        copyAssets("testpack", dir)
        promise.resolve(dir.absolutePath)
      } catch (e: Exception) { promise.reject("pack", e) }
    }.start()
  }

  /**
   * Mirrors an asset path recursively; an empty listing from AssetManager.list is treated as a
   * file and opened. Existing destination files are skipped, so copies changed in filesDir survive
   * later calls.
   */
  private fun copyAssets(path: String, dest: File) {
    val kids = ctx.assets.list(path) ?: emptyArray()
    if (kids.isEmpty()) {
      // ไฟล์
      if (dest.exists()) return
      dest.parentFile?.mkdirs()
      copyAssetFile(ctx.assets, path, dest)
    } else {
      for (k in kids) copyAssets("$path/$k", File(dest, k))
    }
  }

  // ===== อ่าน intent extra (autotest / mode / cfg) ที่แอปถูกเปิดมา =====
  @ReactMethod
  fun launchArg(promise: Promise) {
    // Resolves null unless the launch intent carries "autotest"; mode and cfg are read only in
    // that case, and each is added only when present.
    val intent = ctx.currentActivity?.intent
    val url = intent?.getStringExtra("autotest")
    if (url == null) { promise.resolve(null); return }
    val m = Arguments.createMap()
    m.putString("url", url)
    for (k in listOf("mode", "cfg")) {
      val v = intent.getStringExtra(k)
      if (v != null) m.putString(k, v)
    }
    promise.resolve(m)
  }

  // ===== รัน ffmpeg (argv array) =====
  @ReactMethod
  fun run(args: ReadableArray, cwd: String, promise: Promise) {
    // One new thread starts the process and the watchdog, reads the merged output to EOF, then
    // calls waitFor. The Promise resolves with the exit code even when it is non-zero, and rejects
    // only when something throws, such as the binary failing to start.
    Thread {
      val t0 = System.currentTimeMillis()
      val tail = ArrayDeque<String>()
      try {
        // "-nostdin" always precedes the caller's arguments; null array entries become empty
        // strings.
        val cmd = mutableListOf(bin("ffmpeg").absolutePath, "-nostdin")
        for (i in 0 until args.size()) cmd.add(args.getString(i) ?: "")
        // ffmpeg writes its log to stderr, so merging it into stdout lets one reader see every
        // line and leaves no second pipe unread.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        // An empty cwd leaves the working directory unset, so relative paths in args only resolve
        // against cwd when one is given.
        if (cwd.isNotEmpty()) pb.directory(File(cwd))
        // ให้ fontconfig หา config ฟอนต์ใน filesDir
        pb.environment()["FONTCONFIG_PATH"] = ctx.filesDir.absolutePath
        val p = pb.start()
        // ปิด stdin ของตัวลูกทันที (EOF) กันค้างรออินพุต
        try { p.outputStream.close() } catch (e: Exception) {}
        // Published before reading starts so cancel can kill the process mid-run.
        current = p
        // เฝ้าเงียบ: ffmpeg ไม่พิมพ์อะไรเกิน 90 วิ = ฆ่าโปรเซส
        val lastOut = AtomicLong(System.currentTimeMillis())
        val watchdog = Thread {
          try {
            while (p.isAlive) {
              Thread.sleep(2000)
              // Checked every 2 s, so a stall is caught between 90 and about 92 seconds after the
              // last line; killing the process ends its output, which ends the read loop and lets
              // waitFor return.
              if (System.currentTimeMillis() - lastOut.get() > 90_000) {
                tail.addLast("⏱ ไม่มีความคืบหน้า 90 วิ หยุดงาน")
                p.destroyForcibly(); break
              }
            }
          } catch (e: InterruptedException) {}
        }
        // The watchdog loop ends on its own once p is no longer alive, whether the process exited
        // or was killed.
        watchdog.isDaemon = true; watchdog.start()
        var lastEmit = 0L
        // Every line enters tail, which keeps only the newest 40; only the events sent to JS are
        // throttled.
        lines(p.inputStream.bufferedReader(), StringBuilder()) { line ->
          tail.addLast(line); if (tail.size > 40) tail.removeFirst()
          val now = System.currentTimeMillis()
          lastOut.set(now)
          // lastEmit starts at 0, so the first line is always sent; after that, lines arriving 150
          // ms and 420 ms after the last emit produce one event, at 420 ms. Skipped lines still
          // reach tail.
          if (now - lastEmit > 400) {   // จำกัดความถี่ emit กัน bridge ท่วม
            lastEmit = now
            val ev = Arguments.createMap()
            ev.putString("line", line.trim())
            ev.putDouble("ms", (now - t0).toDouble())
            emit("ffmpegProgress", ev)
          }
        }
        // Called after EOF, so it returns promptly with the exit code; after a watchdog kill the
        // code is non-zero and tail ends with the timeout message.
        val code = p.waitFor()
        val r = Arguments.createMap()
        r.putInt("code", code)
        r.putDouble("ms", (System.currentTimeMillis() - t0).toDouble())
        r.putString("tail", tail.joinToString("\n"))
        // ความร้อนตอนจบงาน
        r.putString("thermal", thermal())
        promise.resolve(r)
      } catch (e: Exception) {
        // The rejection carries the last output lines so JS can show what ffmpeg printed before
        // the failure.
        promise.reject("ffmpeg", e.message + "\n" + tail.joinToString("\n"), e)
      }
    }.start()
  }

  // ===== renderHw: เรนเดอร์ผ่าน HwRender, ส่งบรรทัด log เข้า JS ไม่ถี่กว่าทุก 400ms =====
  @ReactMethod
  fun renderHw(pre: ReadableArray, vLabel: String, audioOut: ReadableArray, audioFile: String,
               outFile: String, w: Int, h: Int, fps: Int, bitrate: Int, cwd: String,
               promise: Promise) {
    // Uses the same 400 ms throttle and result shape as run, but HwRender owns the process.
    // lastEmit is captured by the callback, so one counter is shared across every line of this
    // render.
    Thread {
      val t0 = System.currentTimeMillis()
      var lastEmit = 0L
      val rend = HwRender(bin("ffmpeg"),
        if (cwd.isEmpty()) null else File(cwd), w, h, fps, bitrate) { line ->
        val now = System.currentTimeMillis()
        if (now - lastEmit > 400) {
          lastEmit = now
          val ev = Arguments.createMap()
          ev.putString("line", line.trim())
          ev.putDouble("ms", (now - t0).toDouble())
          emit("ffmpegProgress", ev)
        }
      }
      // Exposed before rendering starts so cancel can reach hw.proc.
      hw = rend
      try {
        // ReadableArrays are copied into plain lists, with null entries becoming empty strings,
        // because HwRender.run takes Kotlin lists and File objects.
        val preArgs = ArrayList<String>(pre.size()).apply { for (i in 0 until pre.size()) add(pre.getString(i) ?: "") }
        val aOut = ArrayList<String>(audioOut.size()).apply { for (i in 0 until audioOut.size()) add(audioOut.getString(i) ?: "") }
        val code = rend.run(preArgs, vLabel, aOut, File(audioFile), File(outFile))
        val r = Arguments.createMap()
        r.putInt("code", code)
        r.putDouble("ms", (System.currentTimeMillis() - t0).toDouble())
        r.putString("tail", rend.tailText())
        r.putString("thermal", thermal())
        promise.resolve(r)
      } catch (e: Exception) {
        // Falls back to toString when the exception has no message, then appends the renderer's
        // tail output.
        promise.reject("hw", (e.message ?: e.toString()) + "\n" + rend.tailText(), e)
      } finally {
        // Cleared in finally on success and failure alike, so a later cancel never reaches a
        // finished renderer.
        hw = null
      }
    }.start()
  }

  /**
   * Killing a run ends its output, so run still resolves with the resulting exit code instead of
   * rejecting; when nothing is running both calls are skipped by the safe-call operator.
   */
  @ReactMethod
  fun cancel() { current?.destroyForcibly(); hw?.proc?.destroyForcibly() }  // หยุดทั้ง run และ renderHw

  // ===== นำเข้าคลิปเดียวผ่าน document picker → copy เข้า cacheDir/input.mp4 =====
  @ReactMethod
  fun pickVideo(promise: Promise) {
    // Without a foreground activity the Promise rejects at once and nothing is stored.
    val act = ctx.currentActivity ?: return promise.reject("pick", "no activity")
    pickPromise = promise
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "video/*"
    }
    // The result returns through onActivityResult under PICK, which copies the file to
    // cacheDir/input.mp4.
    act.startActivityForResult(i, PICK)
  }

  // นำเข้าหลายคลิป → filesDir/inputs/<stamp>/clipN.mp4 คืน path ตามอันดับ
  @ReactMethod
  fun pickVideos(multiple: Boolean, promise: Promise) {
    // On API 33+ the system photo picker is used, and EXTRA_PICK_IMAGES_MAX is added only for
    // multiple selection, capped at min(40, platform limit); a limit of 100 gives 40. Older
    // versions use ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE.
    val act = ctx.currentActivity ?: return promise.reject("pick", "no activity")
    multiPromise = promise
    // Android 13+ ใช้ Photo Picker ของระบบ (เลือกได้สูงสุด 40 คลิป)
    val i = if (Build.VERSION.SDK_INT >= 33) {
      Intent(MediaStore.ACTION_PICK_IMAGES).apply {
        type = "video/*"
        if (multiple) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
          min(40, MediaStore.getPickImagesMaxLimit()))
      }
    } else {
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "video/*"
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
      }
    }
    act.startActivityForResult(i, PICK_MULTI)
  }

  // ===== เลือกรูป → ไฟล์ JPEG ใน filesDir/prodimg (ใช้ไม่เกิน 2 รูป) =====
  @ReactMethod
  fun pickImages(max: Double, promise: Promise) {
    // max only switches multi-select on when it exceeds 1; onActivityResult keeps at most two
    // images whatever max is.
    val act = ctx.currentActivity ?: return promise.reject("pick", "no activity")
    imgPromise = promise
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)
    }
    act.startActivityForResult(i, PICK_IMG)
  }

  // decode ภาพ → ย่อด้านยาวสุดไม่เกิน 1600px → JPEG คุณภาพ 90
  private fun saveImage(u: Uri, dest: File) {
    // On API 28+ ImageDecoder is asked for the scaled size directly and forced to a
    // software-backed bitmap.
    val bmp = if (Build.VERSION.SDK_INT >= 28) {
      ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, u)) { dec, info, _ ->
        val sz = info.size; val mx = maxOf(sz.width, sz.height)
        // A 4000x3000 image has mx 4000 and decodes to 1600x1200; integer division truncates, so
        // 3000x2001 becomes 1600x1067.
        if (mx > 1600) dec.setTargetSize(sz.width * 1600 / mx, sz.height * 1600 / mx)
        dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      }
    } else {
      // Older versions decode at full size with BitmapFactory; a null stream throws through !!.
      ctx.contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) }
    }
    // This second check shrinks the full-size decode from the older path; after ImageDecoder's
    // target size the bitmap is normally already within 1600 and is reused as it is.
    val scaled = if (maxOf(bmp.width, bmp.height) > 1600) {
      val mx = maxOf(bmp.width, bmp.height)
      Bitmap.createScaledBitmap(bmp, bmp.width * 1600 / mx, bmp.height * 1600 / mx, true)
    } else bmp
    // Output is always JPEG at quality 90, whatever the source format.
    FileOutputStream(dest).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
  }

  /**
   * Runs on the UI thread, so each branch copies its files on a new thread. It resolves null when
   * the user cancels or chose nothing, and clears the stored Promise before settling it.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == PICK_IMG) {
      val p = imgPromise ?: return; imgPromise = null
      if (resultCode != Activity.RESULT_OK || data == null) return p.resolve(null)
      val uris = ArrayList<Uri>()
      // Multiple selections arrive in clipData, while a single choice may come only as data.data,
      // hence the fallback when clipData yields nothing.
      data.clipData?.let { for (i in 0 until it.itemCount) uris.add(it.getItemAt(i).uri) }
      if (uris.isEmpty()) data.data?.let { uris.add(it) }
      if (uris.isEmpty()) return p.resolve(null)
      Thread {
        try {
          val stamp = System.currentTimeMillis()
          // Each call gets a new millisecond-stamped directory, so earlier picks are never
          // overwritten.
          val dir = File(ctx.filesDir, "prodimg/$stamp"); dir.mkdirs()
          val arr = Arguments.createArray()
          // Only the first two URIs are used, so five picks yield img1.jpg and img2.jpg; any
          // failure rejects the whole call, and files already written stay on disk.
          uris.take(2).forEachIndexed { i, u ->
            val dest = File(dir, "img${i + 1}.jpg")
            saveImage(u, dest)
            arr.pushString(dest.absolutePath)
          }
          p.resolve(arr)
        } catch (e: Exception) { p.reject("pick", e) }
      }.start()
      return
    }
    if (requestCode == PICK_MULTI) {
      val p = multiPromise ?: return; multiPromise = null
      if (resultCode != Activity.RESULT_OK || data == null) return p.resolve(null)
      val uris = ArrayList<Uri>()
      // Same clipData-then-data fallback as the image branch.
      data.clipData?.let { cd -> for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri) }
      if (uris.isEmpty()) data.data?.let { uris.add(it) }
      if (uris.isEmpty()) return p.resolve(null)
      Thread {
        try {
          val dir = File(ctx.filesDir, "inputs/${System.currentTimeMillis()}")
          dir.mkdirs()
          val arr = Arguments.createArray()
          // Output order follows the picker's order, with clip1.mp4 first; bytes are copied
          // unchanged, and every file is named .mp4 whatever its container.
          uris.forEachIndexed { k, u ->
            val dest = File(dir, "clip${k + 1}.mp4")
            ctx.contentResolver.openInputStream(u)!!.use { input ->
              dest.outputStream().use { input.copyTo(it) }
            }
            arr.pushString(dest.absolutePath)
          }
          p.resolve(arr)
        } catch (e: Exception) { p.reject("pick", e) }
      }.start()
      return
    }
    // Single-video branch; results with any unrecognized request code end here.
    if (requestCode != PICK) return
    val p = pickPromise ?: return
    pickPromise = null
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) return p.resolve(null)
    Thread {
      try {
        // The path is fixed in cacheDir, so each single pick replaces the previous input.mp4.
        val dest = File(ctx.cacheDir, "input.mp4")
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
          dest.outputStream().use { input.copyTo(it) }
        }
        p.resolve(dest.absolutePath)
      } catch (e: Exception) { p.reject("pick", e) }
    }.start()
  }

  // ===== เปิดคลิปใน player นอกแอป =====
  @ReactMethod
  fun openUri(uri: String, promise: Promise) {
    // The MIME type is fixed to video/mp4, and the read grant lets the receiving player open a
    // content URI; if no app can handle the intent, startActivity throws and the Promise rejects.
    try {
      val act = ctx.currentActivity ?: run { promise.reject("open", "no activity"); return }
      val i = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(uri), "video/mp4")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      act.startActivity(i)
      promise.resolve(true)
    } catch (e: Exception) { promise.reject("open", e) }
  }

  // เช็คว่ายังมีไฟล์อยู่ไหม: file → File.exists, content uri → query แล้วดูว่ามีแถว
  @ReactMethod
  fun uriExists(uri: String, promise: Promise) {
    Thread {
      try {
        val u = Uri.parse(uri)
        // A string without a scheme is treated as a file path; if the path cannot be parsed, the
        // raw string is used instead.
        if (u.scheme == "file" || u.scheme == null) {
          promise.resolve(File(u.path ?: uri).exists()); return@Thread
        }
        val cur = ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
        // A content URI counts as existing when the query returns at least one row; a null cursor
        // counts as missing.
        promise.resolve(cur.use { it != null && it.count > 0 })
      } catch (e: SecurityException) {
        // A permission denial is reported as missing, unlike other errors.
        promise.resolve(false)
      } catch (e: Exception) {
        promise.resolve(true)   // เช็คไม่ได้ → ถือว่ามี
      }
    }.start()
  }

  // ===== แชร์คลิปผ่าน ACTION_SEND (ตัวเลือกแอปของระบบ) =====
  @ReactMethod
  fun shareUri(uri: String, promise: Promise) {
    try {
      val act = ctx.currentActivity ?: run { promise.reject("share", "no activity"); return }
      val i = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // Wrapping the intent in a chooser shows the app selection dialog every time.
      act.startActivity(Intent.createChooser(i, "แชร์คลิป"))
      promise.resolve(true)
    } catch (e: Exception) { promise.reject("share", e) }
  }

  // ลบคลิป (file หรือ content uri) → คืนจำนวนที่ลบได้ (0 = ลบไม่ได้)
  @ReactMethod
  fun deleteUri(uri: String, promise: Promise) {
    Thread {
      try {
        val u = Uri.parse(uri)
        // The file scheme deletes through File and reports 1 or 0; any other URI goes to
        // ContentResolver.delete, whose row count is returned, and any exception resolves 0.
        val n = if (u.scheme == "file") {
          if (File(u.path ?: "").delete()) 1 else 0
        } else {
          ctx.contentResolver.delete(u, null, null)
        }
        promise.resolve(n)
      } catch (e: Exception) { promise.resolve(0) }
    }.start()
  }

  @ReactMethod
  fun playAudio(path: String, startSec: Double, promise: Promise) {
    var mp: MediaPlayer? = null
    try {
      player?.release(); player = null
      mp = MediaPlayer()
      mp.setDataSource(path)
      mp.prepare()
      val dur = mp.duration / 1000.0
      if (startSec > 0 && startSec < dur) mp.seekTo((startSec * 1000).toInt())
      // เล่นจบ → ปล่อย player
      mp.setOnCompletionListener { it.release(); if (player === it) player = null }
      mp.start()
      player = mp
      promise.resolve(dur)  // คืนความยาว (วินาที)
    } catch (e: Exception) { mp?.release(); promise.reject("audio", e) }
  }

  // อ่านความยาวเสียง (วินาที)
  @ReactMethod
  fun audioDuration(path: String, promise: Promise) {
    var mmr: MediaMetadataRetriever? = null
    try {
      mmr = MediaMetadataRetriever()
      mmr.setDataSource(path)
      // METADATA_KEY_DURATION is milliseconds as a string; a missing or unparsable value gives
      // 0.0, as does any exception, so JS receives 0 instead of an error.
      val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull() ?: 0.0
      mmr.release()
      promise.resolve(ms / 1000.0)
    } catch (e: Exception) { mmr?.release(); promise.resolve(0.0) }
  }

  // หยุดเสียง: stop ก่อน release
  @ReactMethod
  fun stopAudio() {
    // Each step is guarded separately, so a throwing stop never prevents release and clearing the
    // field.
    try { player?.stop() } catch (e: Exception) {}
    try { player?.release() } catch (e: Exception) {}
    player = null
  }

  // ===== WebView ที่ไม่แนบกับหน้าจอ สั่งงานผ่าน webEval =====
  @ReactMethod
  fun webOpen(url: String, promise: Promise) = openWeb(url, null, promise)

  // เปิดแบบเดสก์ท็อป (UA เดสก์ท็อป + viewport กว้าง)
  @ReactMethod
  fun webOpenDesktop(url: String, promise: Promise) = openWeb(url,
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36", promise)

  /**
   * WebView must be created and used on the UI thread, hence runOnUiThread; the previous WebView
   * is destroyed first so only one exists. A non-null ua also turns on wide viewport and overview
   * mode.
   */
  private fun openWeb(url: String, ua: String?, promise: Promise) {
    val act = ctx.currentActivity ?: return promise.reject("web", "no activity")
    act.runOnUiThread {
      try {
        web?.destroy()
        val wv = WebView(act)
        if (ua != null) {
          wv.settings.userAgentString = ua
          wv.settings.useWideViewPort = true
          wv.settings.loadWithOverviewMode = true
        }
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.mediaPlaybackRequiresUserGesture = true  // กัน autoplay เสียง
        wv.settings.allowFileAccess = false
        wv.webViewClient = object : WebViewClient() {
          // Returning true stops the navigation, so links with other schemes are simply not
          // loaded.
          override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest) =
            req.url.scheme != "https" && req.url.scheme != "http"  // โหลดเฉพาะ http/https
        }
        // กำหนดขนาด 1080x1920 ให้หน้าเว็บจัดเลย์เอาต์ได้แม้ไม่ได้แนบกับหน้าจอ
        wv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Fixes the view's bounds at the measured size so the page has a viewport without being
        // attached.
        wv.layout(0, 0, 1080, 1920)
        wv.loadUrl(url)
        web = wv
        // Resolves as soon as loading starts, not when the page finishes.
        promise.resolve(true)
      } catch (e: Exception) { promise.reject("web", e) }
    }
  }

  // คืนค่าที่ evaluateJavascript callback ส่งมา
  @ReactMethod
  fun webEval(js: String, promise: Promise) {
    // Resolves null when there is no activity or WebView; otherwise it resolves with
    // evaluateJavascript's JSON-encoded result, such as "\"abc\"" for a string or "null" for
    // undefined.
    val act = ctx.currentActivity ?: return promise.resolve(null)
    act.runOnUiThread {
      val wv = web ?: return@runOnUiThread promise.resolve(null)
      try { wv.evaluateJavascript(js) { promise.resolve(it) } } catch (e: Exception) { promise.resolve(null) }
    }
  }

  @ReactMethod
  fun webClose() {
    // Without an activity this returns silently and the WebView is kept.
    val act = ctx.currentActivity ?: return
    act.runOnUiThread {
      try { web?.stopLoading(); web?.destroy() } catch (e: Exception) {}
      web = null
    }
  }

  // ก๊อป caption ลงคลิปบอร์ด
  @ReactMethod
  fun copyText(text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("caption", text))
  }

  // เปิด/ปิดการค้างหน้าจอ (FLAG_KEEP_SCREEN_ON)
  @ReactMethod
  fun keepAwake(on: Boolean) {
    // Window flags must change on the UI thread, and the flag applies only to this activity's
    // window.
    val act = ctx.currentActivity ?: return
    act.runOnUiThread {
      if (on) act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  // พื้นที่ว่างใน filesDir (GB)
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun freeGb(): Double = ctx.filesDir.usableSpace / 1e9

  // ===== ยกเว้น battery optimization (Doze) =====
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun batteryFree(): Boolean {
    // A synchronous method, so JS gets the answer directly; true means the app is already exempt
    // from battery optimization.
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
  }

  @ReactMethod
  fun askBatteryFree() {
    try {
      // Requests the exemption for this package directly; if that intent cannot start, it falls
      // back to the general settings list, and if that fails too nothing happens. NEW_TASK is
      // needed because ctx is not an Activity.
      val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(i)
    } catch (e: Exception) {
      try {
        ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (e2: Exception) {}
    }
  }

  // ===== เวอร์ชันแอป + อัปเดตแอปจากไฟล์ APK =====
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun appVersion(): WritableMap {
    // longVersionCode is used from API 28 and versionCode before that; any failure returns code 0
    // and an empty name. The code is sent as a double.
    val m = Arguments.createMap()
    try {
      val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      val code = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
      m.putDouble("code", code.toDouble())
      m.putString("name", p.versionName ?: "")
    } catch (e: Exception) { m.putDouble("code", 0.0); m.putString("name", "") }
    return m
  }

  /**
   * The verified APK lives at cacheDir/update/app.apk, and the directory is created on every call.
   */
  private fun apkFile(): File { val d = File(ctx.cacheDir, "update"); d.mkdirs(); return File(d, "app.apk") }
  /**
   * The installed version code, or 0 when the package info cannot be read.
   */
  private fun myCode(): Long = try {
    val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
  } catch (e: Exception) { 0L }
  /**
   * A file counts as a usable update only if it is at least 1,000,000 bytes, parses as an archive
   * of this same package, is newer than the installed build, and reaches wantCode when that is
   * positive. With 41 installed and wantCode 43, a file of build 42 fails while 43 or 44 passes.
   */
  private fun apkOk(f: File, wantCode: Long): Boolean {
    if (!f.exists() || f.length() < 1_000_000) return false   // เล็กกว่า ~1MB ถือว่าไม่ใช่ APK
    val pi = ctx.packageManager.getPackageArchiveInfo(f.path, 0) ?: return false
    val c = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    return pi.packageName == ctx.packageName && c > myCode() && (wantCode <= 0 || c >= wantCode)
  }

  private fun openInstaller(f: File): String {
    // From API 26 installing needs the per-app unknown-sources grant; without it the settings
    // screen opens and "permission" is returned without starting the installer.
    if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
      ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      return "permission"
    }
    // The authority must match a FileProvider declared as <package>.fileprovider; the read grant
    // lets the installer read the file in cacheDir.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    ctx.startActivity(Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    return "install"
  }

  /**
   * Always true below API 26, where no per-app install grant exists.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun canInstall(): Boolean = Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

  /**
   * Checks the URL, reuses a cached APK that passes apkOk, and otherwise downloads to app.part. It
   * then checks the size, renames the file to app.apk, verifies it again and opens the installer.
   * The Promise resolves with "permission" or "install" and rejects with a Thai message.
   */
  @ReactMethod
  fun updateApp(url: String, wantCode: Double, promise: Promise) {
    Thread {
      var conn: HttpURLConnection? = null
      try {
        // http ใช้ได้เฉพาะ 10.0.2.2 (เครื่องโฮสต์ของ emulator) นอกนั้นต้อง https
        val emulatorHost = url.startsWith("http://10.0.2.2:")
        if (!url.startsWith("https://") && !emulatorHost) throw Exception("ลิงก์ไม่ถูกต้อง")
        val f = apkFile()
        val want = wantCode.toLong()
        // ไฟล์ที่โหลดไว้แล้วใช้ได้ → ข้ามการโหลด
        if (!apkOk(f, want)) {
          // Downloading into a separate part file keeps a half-written download from ever sitting
          // at app.apk.
          val tmp = File(f.parentFile, "app.part")
          conn = URL(url).openConnection() as HttpURLConnection
          conn.connectTimeout = 15000
          conn.readTimeout = 30000
          conn.instanceFollowRedirects = true
          // Redirects are followed first; any final status other than exactly 200 rejects.
          if (conn.responseCode != 200) throw Exception("โหลดไม่ได้ (" + conn.responseCode + ")")
          val total = conn.contentLengthLong
          var got = 0L
          conn.inputStream.use { input ->
            tmp.outputStream().use { out ->
              val buf = ByteArray(65536)
              var lastPct = -1
              while (true) {
                val n = input.read(buf); if (n < 0) break
                out.write(buf, 0, n); got += n
                // pct is -1 when the length is unknown, and an event is sent only when pct
                // changes. With total 50,000,000 and got 25,000,000, pct is 50; with an unknown
                // length only the first chunk emits.
                val pct = if (total > 0) (got * 100 / total).toInt() else -1
                if (pct != lastPct) { lastPct = pct
                  val ev = Arguments.createMap(); ev.putInt("pct", pct); ev.putDouble("mb", got / 1e6); emit("apkProgress", ev)
                }
              }
            }
          }
          conn.disconnect()
          // ตรวจไฟล์ก่อนเปิดติดตั้ง — ขนาดครบ + เป็น APK ของแอปนี้ + version ใหม่กว่า
          if (total > 0 && got != total) throw Exception("โหลดไม่ครบ ลองใหม่อีกครั้ง")
          // Replaces any stale app.apk; the following apkOk deletes a file that is not a valid
          // newer build of this package.
          f.delete(); tmp.renameTo(f)
          if (!apkOk(f, want)) { f.delete(); throw Exception("ไฟล์ที่โหลดมาไม่ถูกต้อง ลองใหม่อีกครั้ง") }
        }
        promise.resolve(openInstaller(f))
      } catch (e: Exception) { conn?.disconnect(); promise.reject("update", e.message ?: "อัปเดตไม่สำเร็จ") }
    }.start()
  }

  // ===== รันต่อตอนอยู่เบื้องหลัง: KeepAliveService + Headless JS task =====
  @ReactMethod
  fun keepAlive(on: Boolean, text: String) {
    // Starts or stops KeepAliveService with the notification text, using startForegroundService on
    // API 26+; service errors are swallowed so the headless-task step below still runs.
    val svc = Intent(ctx, KeepAliveService::class.java)
    try {
      if (!on) ctx.stopService(svc)
      else {
        svc.putExtra("text", text)
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc) else ctx.startService(svc)
      }
    } catch (e: Exception) {}
    // bgTask stops repeated "on" calls from starting a second task, and lets "off" finish only the
    // task this module started; the task gets an empty data map and may run while the app is in
    // the foreground.
    UiThreadUtil.runOnUiThread {   // เริ่ม/หยุด Headless JS task บน UI thread
      try {
        val hctx = HeadlessJsTaskContext.getInstance(ctx)
        if (on && bgTask < 0) {
          bgTask = hctx.startTask(HeadlessJsTaskConfig("TadtorKeepAlive", Arguments.createMap(), 0, true))
        } else if (!on && bgTask >= 0) {
          // bgTask is reset before finishing, so the module can start a fresh task even if
          // finishTask throws.
          val t = bgTask; bgTask = -1
          if (hctx.isTaskRunning(t)) hctx.finishTask(t)
        }
      } catch (e: Exception) {}
    }
  }

  @ReactMethod
  fun notifyProgress(text: String) { KeepAliveService.update(ctx, text) }

  // ต้องมีให้ NativeEventEmitter ฝั่ง JS (ไม่ทำอะไร)
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}

  // บันทึกคลิปลง Movies/BeltaRa ของเครื่อง (MediaStore) → คืน uri
  @ReactMethod
  fun saveToGallery(path: String, name: String, promise: Promise) {
    Thread {
      try {
        val src = File(path)
        if (Build.VERSION.SDK_INT < 29) {
          val dir = File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES), "BeltaRa")
          dir.mkdirs()
          val dest = File(dir, name)
          src.copyTo(dest, overwrite = true)
          promise.resolve(Uri.fromFile(dest).toString())
        } else {
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH,
              Environment.DIRECTORY_MOVIES + "/BeltaRa")
            // A pending item is hidden from other apps while its bytes are written; the update
            // below clears the flag to publish it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          }
          val cr = ctx.contentResolver
          val uri = cr.insert(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
          cr.openOutputStream(uri)!!.use { out -> FileInputStream(src).use { it.copyTo(out) } }
          // Clearing the values first means the update changes only IS_PENDING.
          values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
          cr.update(uri, values, null, null)
          promise.resolve(uri.toString())
        }
      } catch (e: Exception) { promise.reject("save", e) }
    }.start()
  }

  /**
   * Required by ActivityEventListener; new intents are ignored here.
   */
  override fun onNewIntent(intent: Intent) {}
}

// อ่านทีละตัวอักษร แยกบรรทัดที่ \n หรือ \r และข้ามบรรทัดว่าง
internal fun lines(r: BufferedReader, sb: StringBuilder, onLine: (String) -> Unit) {
  while (true) {
    val c = r.read()
    if (c < 0) {
      if (sb.isNotEmpty()) onLine(sb.toString())
      return
    }
    if (c != '\n'.code && c != '\r'.code) { sb.append(c.toChar()); continue }
    if (sb.isNotEmpty()) { onLine(sb.toString()); sb.setLength(0) }
  }
}

/**
 * Copies one asset to <dest>.part and renames it to dest only when complete, so a copy cut short
 * is redone next time; a failed rename throws.
 */
internal fun copyAssetFile(assets: AssetManager, path: String, dest: File) {
  val part = File(dest.path + ".part")
  assets.open(path).use { i -> part.outputStream().use { i.copyTo(it) } }
  if (!part.renameTo(dest)) throw IOException("rename $part")
}
