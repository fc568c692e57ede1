/*
 * Gives JavaScript Node-style file, process and text-segmentation primitives through React Native.
 * File calls run synchronously and report failure as null or false instead of throwing. spawn
 * starts a process on a background thread and registers it in procs under a caller-chosen id, so
 * kill can reach it. Its output streams out as "nodeProc" events and ends with an exit or error
 * event. Asset unpacking runs on its own thread and settles a promise.
 */
package com.beltara.mobile

import android.icu.text.BreakIterator
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * หลอก process ของ tadtor-core ให้รันใน RN —
 * 1. fs sync (Node fs API บน File)  2. child_process.spawn (Process + stdin + stream)
 * 3. Intl segmenter (ICU ออนเดฟ — return shape เดียวกับ V8 Intl.Segmenter)
 * 4. assets unpack
 */
class NodeShimModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "NodeShim"
  /**
   * Maps each JS-supplied id to its live process; an entry is added after start and removed on
   * exit or error, so kill on an unknown or finished id does nothing.
   */
  private val procs = ConcurrentHashMap<Int, Process>()

  /**
   * All process events go through this one emitter, so JS tells processes apart by their id field.
   */
  private fun emit(event: String, body: WritableMap) {
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, body)
  }

  // ── paths · sync since require-time ──
  @ReactMethod(isBlockingSynchronousMethod = true) fun dirs(): WritableMap {
    val m = Arguments.createMap()
    m.putString("files", ctx.filesDir.absolutePath)
    m.putString("cache", ctx.cacheDir.absolutePath)
    m.putString("native", ctx.applicationInfo.nativeLibraryDir)
    return m
  }

  // ── fs sync ──
  @ReactMethod(isBlockingSynchronousMethod = true) fun readText(p: String): String? =
    try { File(p).readText(Charsets.UTF_8) } catch (e: Exception) { null }

  // ไฟล์ binary ส่งผ่าน bridge เป็น base64
  @ReactMethod(isBlockingSynchronousMethod = true) fun readB64(p: String): String? =
    try { Base64.encodeToString(File(p).readBytes(), Base64.NO_WRAP) } catch (e: Exception) { null }

  /**
   * Creates missing parent directories first, so writing into a new folder works; any failure
   * becomes false.
   */
  @ReactMethod(isBlockingSynchronousMethod = true) fun writeText(p: String, s: String, append: Boolean): Boolean {
    return try {
      val f = File(p); f.parentFile?.mkdirs()
      if (append) f.appendText(s, Charsets.UTF_8) else f.writeText(s, Charsets.UTF_8)
      true
    } catch (e: Exception) { false }
  }

  // ข้อมูล binary จาก JS มาเป็น base64
  @ReactMethod(isBlockingSynchronousMethod = true) fun writeB64(p: String, b64: String, append: Boolean): Boolean {
    return try {
      val f = File(p); f.parentFile?.mkdirs()
      // Malformed base64 throws here and the call returns false.
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      if (append) f.appendBytes(bytes) else f.writeBytes(bytes)
      true
    } catch (e: Exception) { false }
  }

  /**
   * A missing path gives null; size and mtime are sent as doubles because the bridge map has no
   * long type.
   */
  @ReactMethod(isBlockingSynchronousMethod = true) fun stat(p: String): WritableMap? {
    val f = File(p); if (!f.exists()) return null
    val m = Arguments.createMap()
    m.putDouble("size", f.length().toDouble())
    m.putBoolean("dir", f.isDirectory)
    m.putDouble("mtime", f.lastModified().toDouble())
    return m
  }

  @ReactMethod(isBlockingSynchronousMethod = true) fun readdir(p: String): WritableArray? {
    // File.list returns null when the path is not a readable directory; names are sorted because
    // its order is unspecified.
    val names = File(p).list() ?: return null
    return Arguments.createArray().also { a -> names.sorted().forEach { a.pushString(it) } }
  }

  @ReactMethod(isBlockingSynchronousMethod = true) fun mkdirs(p: String): Boolean =
    File(p).let { it.isDirectory || it.mkdirs() }

  @ReactMethod(isBlockingSynchronousMethod = true) fun remove(p: String, recursive: Boolean): Boolean =
    File(p).let { if (recursive) it.deleteRecursively() else it.delete() }

  /**
   * An existing target is overwritten; a source directory is copied without its contents.
   */
  @ReactMethod(isBlockingSynchronousMethod = true) fun copy(src: String, dst: String): Boolean =
    try { File(src).copyTo(File(dst), overwrite = true); true } catch (e: Exception) { false }

  // ปลายทางที่มีอยู่แล้วถูกลบก่อน rename
  @ReactMethod(isBlockingSynchronousMethod = true) fun rename(src: String, dst: String): Boolean {
    val to = File(dst)
    to.parentFile?.mkdirs()
    if (to.exists()) to.delete()
    return File(src).renameTo(to)
  }

  // ── assets → files (ไฟล์ที่มีอยู่แล้วข้าม · resolve จำนวนไฟล์ที่คัดลอก) ──
  @ReactMethod fun unpackAssets(asset: String, dest: String, promise: Promise) {
    // Runs off the calling thread because copying a large asset tree would block it.
    Thread {
      try {
        val n = copyAssets(asset, File(dest))
        promise.resolve(n)
      } catch (e: Exception) { promise.reject("assets", e) }
    }.start()
  }

  /**
   * A path with no listed children counts as a file. Files already on disk are skipped and count
   * 0, so a tree of three files, one of them already present, resolves 2.
   */
  private fun copyAssets(path: String, out: File): Int {
    val kids = ctx.assets.list(path) ?: emptyArray()
    if (kids.isEmpty()) { // ไฟล์
      if (out.exists()) return 0
      out.parentFile?.mkdirs()
      copyAssetFile(ctx.assets, path, out)
      return 1
    }
    return kids.sumOf { copyAssets("$path/$it", File(out, it)) }
  }

  // ── Intl segmenter sync · shape ตรง V8: {segment,index,isWordLike?} ──
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun segment(text: String, granularity: String, locale: String): WritableArray {
    // An empty locale tag defaults to Thai.
    val loc = Locale.forLanguageTag(locale.ifEmpty { "th" })
    // Any unrecognised granularity falls back to the word iterator, but isWordLike is added only
    // when granularity is exactly "word".
    val bi = when (granularity) {
      "grapheme" -> BreakIterator.getCharacterInstance(loc)
      "sentence" -> BreakIterator.getSentenceInstance(loc)
      else -> BreakIterator.getWordInstance(loc)
    }
    bi.setText(text)
    val out = Arguments.createArray()
    // Walks pairs of boundaries. In word mode, "ab cd" has boundaries 0,2,3,5, which give "ab" at
    // 0, " " at 2 and "cd" at 3.
    var s = bi.first()
    var e = bi.next()
    while (e != BreakIterator.DONE) {
      val m = Arguments.createMap()
      m.putString("segment", text.substring(s, e))
      m.putInt("index", s)
      // ruleStatus belongs to the boundary just reached, which ends this segment. WORD_NONE marks
      // spaces and punctuation, so " " gets false and "ab" gets true.
      if (granularity == "word") m.putBoolean("isWordLike", bi.ruleStatus != BreakIterator.WORD_NONE)
      out.pushMap(m)
      s = e; e = bi.next()
    }
    return out
  }

  // ── child_process.spawn ──
  // stdout = event รายก้อน (สั่ง binary = ส่ง base64) · stderr = flush ทุก 200ms หรือเมื่อครบ 64KB
  @ReactMethod fun spawn(id: Int, cmd: String, args: ReadableArray, cwd: String, binary: Boolean, input: String?) {
    Thread {
      try {
        // A null argument becomes an empty string, so argv positions stay aligned.
        val argv = mutableListOf(cmd).also { for (i in 0 until args.size()) it.add(args.getString(i) ?: "") }
        val pb = ProcessBuilder(argv)
        if (cwd.isNotEmpty()) pb.directory(File(cwd))
        val proc = pb.start()
        procs[id] = proc
        try {
          // stdin is written in full and then closed so the child sees end of input; write errors,
          // such as the child exiting early, are ignored.
          if (input != null) proc.outputStream.write(input.toByteArray(Charsets.UTF_8))
          proc.outputStream.close()
        } catch (e: Exception) {}

        // stderr drains on its own thread so a full stderr pipe cannot stall the child while this
        // thread reads stdout.
        val errPump = Thread {
          val buf = ByteArray(65536); val pend = ByteArrayOutputStream(); var last = System.currentTimeMillis()
          // UTF-8: 1 UTF-8 byte != 1 char (Thai=3bytes) → byte-count flush อาจตัดกลาง codepoint
          // รอจน UTF-8 lead byte ครบ continuation bytes ค่อย emit prefix · ตัวท้ายที่ขาดเก็บไว้ก่อน
          fun flush(final: Boolean) {
            val all = pend.toByteArray(); if (all.isEmpty()) return
            var end = all.size
            if (!final) {
              // ถอย continuation (10xxxxxx) ท้าย + lead byte ของ sequence สุดท้ายที่รายไม่ครบ
              var i = end - 1; var backed = 0
              // Example: a buffer ending in E0 B8 backs over one continuation byte. E0 needs 3
              // bytes but only 2 are present, so end moves to the E0 and both bytes wait for the
              // next flush.
              while (i >= 0 && backed < 4 && (all[i].toInt() and 0xC0) == 0x80) { i--; backed++ }
              if (i >= 0) {
                val b = all[i].toInt() and 0xFF
                val need = when { b >= 0xF0 -> 4; b >= 0xE0 -> 3; b >= 0xC0 -> 2; else -> 1 }
                if (backed + 1 < need) end = i // sequence สุดท้ายยังไม่จบ → เก็บหางไว้ flush รอบหน้า
              }
            }
            // end is 0 when the whole buffer is one unfinished sequence, so nothing is emitted and
            // pend keeps it.
            if (end <= 0) return
            val m = Arguments.createMap(); m.putInt("id", id); m.putString("stream", "stderr")
            m.putString("data", String(all, 0, end, Charsets.UTF_8)); emit("nodeProc", m)
            // The unfinished tail goes back into pend, and the timer restarts only when something
            // was emitted.
            pend.reset(); if (end < all.size) pend.write(all, end, all.size - end); last = System.currentTimeMillis()
          }
          while (true) {
            val n = try { proc.errorStream.read(buf) } catch (e: Exception) { -1 }
            if (n < 0) break
            pend.write(buf, 0, n)
            // The time check runs only after a read returns, so a quiet stderr keeps its bytes
            // until more arrive or the stream closes.
            if (pend.size() >= 65536 || System.currentTimeMillis() - last >= 200) flush(false)
          }
          // The final flush emits everything, including any incomplete tail.
          flush(true)
        }.apply { start() }

        val obuf = ByteArray(65536)
        // Text mode reads through one decoder, so a character split across pipe reads stays whole.
        val text = proc.inputStream.reader(Charsets.UTF_8); val cbuf = CharArray(65536)
        while (true) {
          val n = try { if (binary) proc.inputStream.read(obuf) else text.read(cbuf) } catch (e: Exception) { -1 }
          if (n < 0) break
          val m = Arguments.createMap(); m.putInt("id", id); m.putString("stream", "stdout")
          // Binary mode sends the raw chunk as base64 under b64; text mode sends the decoded
          // characters under data.
          if (binary) m.putString("b64", Base64.encodeToString(obuf, 0, n, Base64.NO_WRAP))
          else m.putString("data", String(cbuf, 0, n))
          emit("nodeProc", m)
        }
        // Exit is emitted only after stdout ends and the stderr pump finishes or 5 s pass, so
        // stderr normally arrives before the exit event.
        val code = proc.waitFor()
        errPump.join(5000)
        procs.remove(id)
        val m = Arguments.createMap(); m.putInt("id", id); m.putString("stream", "exit"); m.putInt("code", code)
        emit("nodeProc", m)
      } catch (e: Exception) {
        procs.remove(id)
        val m = Arguments.createMap(); m.putInt("id", id); m.putString("stream", "error")
        m.putString("data", e.message ?: e.toString()); emit("nodeProc", m)
      }
    }.start()
  }

  @ReactMethod fun kill(id: Int) { procs[id]?.destroyForcibly() }

  /**
   * Empty hooks that the React Native event emitter calls on the module; events are emitted
   * whether or not they run.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}
}
