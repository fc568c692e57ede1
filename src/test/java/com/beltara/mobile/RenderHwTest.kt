package com.beltara.mobile

import com.facebook.react.bridge.Arguments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInEncoder

class RenderHwTest : AppTest() {
  private val out get() = File(app.cacheDir, "out.mp4")

  private fun render(seconds: Int, realtime: Boolean = false, cancelAfterMs: Long = -1): Any? {
    val ff: FfmpegModule = module("Ffmpeg")
    val re = if (realtime) listOf("-re") else emptyList()
    val pre = re + listOf("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=$seconds",
      "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-filter_complex", "[0:v]null[v]")
    return await(60_000) { p ->
      ff.renderHw(Arguments.fromList(pre), "v", Arguments.fromList(listOf("-map", "1:a", "-c:a", "aac")),
        File(app.cacheDir, "a.m4a").path, out.path, 160, 120, 15, 400_000, "", p)
      if (cancelAfterMs >= 0) { Thread.sleep(cancelAfterMs); ff.cancel() }
    }
  }

  @Test
  fun rendersH264WithAudio() {
    val r = render(2) as Map<*, *>
    assertEquals(0, r["code"])
    assertEquals("h264,160,120,30", ffprobe(out.path, "-select_streams", "v", "-count_frames", "-show_entries",
      "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0"))
    assertEquals("aac", ffprobe(out.path, "-select_streams", "a", "-show_entries", "stream=codec_name", "-of", "csv=p=0"))
    assertTrue(events("ffmpegProgress").isNotEmpty())
  }

  @Test
  fun stuckEncoderRejectsWithEncoderStall() {
    StandInEncoder.register(silent = true)
    val e = runCatching { render(30, realtime = true) }.exceptionOrNull()
    assertTrue(e?.message, e is Rejected && e.message!!.contains("encoder stall"))
  }

  @Test
  fun cancelEndsTheRenderWithNonZeroCode() {
    val r = render(30, realtime = true, cancelAfterMs = 1500) as Map<*, *>
    assertNotEquals(0, r["code"])
  }
}
