package com.beltara.mobile

import com.facebook.react.bridge.Arguments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeShimModuleTest : AppTest() {
  private val shim get() = module<NodeShimModule>("NodeShim")
  private fun f(name: String) = File(app.filesDir, name).path

  /** Spawns and waits for the exit or error event; gives the process's events in order. */
  private fun spawn(id: Int, cmd: String, vararg args: String, binary: Boolean = false, input: String? = null,
                    then: () -> Unit = {}): List<Map<String, Any?>> {
    shim.spawn(id, cmd, Arguments.fromList(args.toList()), "", binary, input)
    then()
    val end = System.currentTimeMillis() + 20_000
    fun mine() = events("nodeProc").filter { it["id"] == id }
    while (mine().none { it["stream"] == "exit" || it["stream"] == "error" }) {
      check(System.currentTimeMillis() < end) { "no exit" }
      Thread.sleep(10)
    }
    return mine()
  }

  private fun segments(text: String, granularity: String) =
    shim.segment(text, granularity, "th").toArrayList().map { it as Map<*, *> }

  @Test
  fun dirsNameTheAppFolders() {
    assertEquals(mapOf("files" to app.filesDir.path, "cache" to app.cacheDir.path,
      "native" to app.applicationInfo.nativeLibraryDir), shim.dirs().toHashMap())
  }

  @Test
  fun readAndWriteTextAndBase64() {
    assertTrue(shim.writeText(f("d/a.txt"), "สวัส", false))
    assertTrue(shim.writeText(f("d/a.txt"), "ดี", true))
    assertEquals("สวัสดี", shim.readText(f("d/a.txt")))
    assertNull(shim.readText(f("none")))
    assertTrue(shim.writeB64(f("b.bin"), "AAE=", false))
    assertTrue(shim.writeB64(f("b.bin"), "Ag==", true))
    assertEquals("AAEC", shim.readB64(f("b.bin")))
    assertNull(shim.readB64(f("none")))
    assertFalse(shim.writeB64(f("c.bin"), "not base64!", false))
    assertFalse(File(f("c.bin")).exists())
  }

  @Test
  fun statReaddirMkdirsRemoveCopyRename() {
    assertTrue(shim.mkdirs(f("x/y")))
    assertTrue(shim.mkdirs(f("x/y")))
    shim.writeText(f("x/b"), "12", false)
    shim.writeText(f("x/a"), "1", false)
    val st = shim.stat(f("x/b"))!!.toHashMap()
    assertEquals(2.0, st["size"]); assertEquals(false, st["dir"])
    assertEquals(true, shim.stat(f("x/y"))!!.toHashMap()["dir"])
    assertNull(shim.stat(f("none")))
    assertEquals(listOf("a", "b", "y"), shim.readdir(f("x"))!!.toArrayList())
    assertNull(shim.readdir(f("none")))
    assertTrue(shim.copy(f("x/b"), f("x/a")))
    assertEquals("12", shim.readText(f("x/a")))
    assertFalse(shim.copy(f("none"), f("x/c")))
    assertTrue(shim.rename(f("x/a"), f("z/b")))
    assertTrue(shim.rename(f("z/b"), f("x/b")))
    assertFalse(shim.rename(f("none"), f("x/d")))
    assertFalse(shim.remove(f("x"), false))
    assertTrue(shim.remove(f("x"), true))
    assertFalse(File(f("x")).exists())
  }

  @Test
  fun unpackAssetsCountsNewFilesOnly() {
    assertEquals(1, await { shim.unpackAssets("testpack", f("u"), it) })
    assertTrue(File(f("u/clip.mp4")).length() > 0)
    assertEquals(0, await { shim.unpackAssets("testpack", f("u"), it) })
  }

  @Test
  fun segmentInV8Shape() {
    assertEquals(listOf(mapOf("segment" to "สวัสดี", "index" to 0, "isWordLike" to true),
      mapOf("segment" to "ครับ", "index" to 6, "isWordLike" to true),
      mapOf("segment" to " ", "index" to 10, "isWordLike" to false),
      mapOf("segment" to "ok", "index" to 11, "isWordLike" to true)), segments("สวัสดีครับ ok", "word"))
    assertEquals(listOf("ที่", "e\u0301", "a"), segments("ที่e\u0301a", "grapheme").map { it["segment"] })
    assertFalse(segments("ab", "grapheme")[0].containsKey("isWordLike"))
    assertEquals(listOf("Hi there. ", "Bye."), segments("Hi there. Bye.", "sentence").map { it["segment"] })
    assertEquals(listOf(mapOf("segment" to "ab", "index" to 0), mapOf("segment" to " ", "index" to 2),
      mapOf("segment" to "cd", "index" to 3)), segments("ab cd", "other"))
  }

  @Test
  fun spawnStreamsStdoutStdinAndExit() {
    val ev = spawn(1, "cat", input = "สวัสดี")
    assertEquals("สวัสดี", ev.filter { it["stream"] == "stdout" }.joinToString("") { it["data"] as String })
    assertEquals(mapOf("id" to 1, "stream" to "exit", "code" to 0), ev.last())
    val bin = spawn(2, "head", "-c", "3", "/dev/zero", binary = true)
    assertEquals("AAAA", bin.first()["b64"])
    assertEquals(3, spawn(3, "sh", "-c", "exit 3").last()["code"])
    // ก = E0 B8 81 split across two stdout writes 300 ms apart
    val split = spawn(7, "sh", "-c", "printf '\\340\\270'; sleep 0.3; printf '\\201'")
    assertEquals("ก", split.filter { it["stream"] == "stdout" }.joinToString("") { it["data"] as String })
  }

  @Test
  fun spawnFlushesStderrOnUtf8Boundaries() {
    // ก = E0 B8 81, ข = E0 B8 82: the second one is split across two writes 300 ms apart
    val ev = spawn(4, "sh", "-c", "sleep 0.3; printf '\\340\\270\\201\\340' >&2; sleep 0.3; printf '\\270\\202' >&2")
    assertEquals(listOf("ก", "ข"), ev.filter { it["stream"] == "stderr" }.map { it["data"] })
  }

  @Test
  fun spawnErrorAndKill() {
    assertEquals("error", spawn(5, "/no/such/cmd").single()["stream"])
    val t0 = System.currentTimeMillis()
    val ev = spawn(6, "sleep", "30") { Thread.sleep(300); shim.kill(6) }
    assertEquals("exit", ev.last()["stream"])
    assertTrue(ev.last()["code"] != 0 && System.currentTimeMillis() - t0 < 10_000)
  }
}
