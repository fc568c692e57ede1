/*
 * Renders through the phone's hardware H.264 encoder. One ffmpeg run turns the caller's inputs and
 * filter graph into raw YUV 4:2:0 frames on stdout (and the audio into audioFile); MediaCodec
 * encodes each frame into an Annex-B stream beside outFile; then the same binary muxes that
 * stream, with the audio when there is some, into outFile by stream copy. proc is the ffmpeg
 * process running at the moment, so cancel can kill it; each log line goes to onLine and into a
 * tail of the newest 40.
 */
package com.beltara.mobile

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

class HwRender(
  private val ffmpeg: File, private val cwd: File?, private val w: Int, private val h: Int,
  private val fps: Int, private val bitrate: Int, private val onLine: (String) -> Unit,
) {
  @Volatile var proc: Process? = null
  private val tail = ArrayDeque<String>()

  fun tailText(): String = synchronized(tail) { tail.joinToString("\n") }

  // เริ่ม ffmpeg + อ่าน log (stderr) บน thread แยก
  private fun start(args: List<String>): Pair<Process, Thread> {
    val pb = ProcessBuilder(listOf(ffmpeg.absolutePath, "-nostdin", "-y") + args)
    if (cwd != null) pb.directory(cwd)
    val p = pb.start()
    proc = p
    val log = thread(isDaemon = true) {
      try {
        lines(p.errorStream.bufferedReader(), StringBuilder()) { line ->
          synchronized(tail) { tail.addLast(line); if (tail.size > 40) tail.removeFirst() }
          onLine(line)
        }
      } catch (e: IOException) {}  // ถูก kill ระหว่างอ่าน
    }
    return p to log
  }

  fun run(pre: List<String>, vLabel: String, audioOut: List<String>, audioFile: File, outFile: File): Int {
    val stream = File(outFile.absoluteFile.parentFile, outFile.name + ".h264")
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    try {
      val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
        @Suppress("DEPRECATION")
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
      }
      codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      // เฟรม raw I420 ขนาด w×h ออกทาง stdout · เสียงออกไฟล์ audioFile (ถ้ามี audioOut)
      val (p, log) = start(pre + listOf("-map", "[$vLabel]", "-f", "rawvideo", "-pix_fmt", "yuv420p",
        "-s", "${w}x$h", "pipe:1") + (if (audioOut.isEmpty()) emptyList() else audioOut + audioFile.path))
      try {
        encode(codec, p.inputStream, stream)
      } catch (e: Exception) {  // encoder ค้างหรือพัง → หยุด ffmpeg
        p.destroyForcibly(); throw e
      }
      val code = p.waitFor()
      log.join()
      if (code != 0) return code
      // mux: ต่อ stream H.264 + เสียง ลง mp4 แบบ copy
      val withAudio = audioOut.isNotEmpty() && audioFile.length() > 0
      val (m, mlog) = start(listOf("-framerate", "$fps", "-i", stream.path) +
        (if (withAudio) listOf("-i", audioFile.path, "-map", "0:v", "-map", "1:a") else emptyList()) +
        listOf("-c", "copy", "-movflags", "+faststart", outFile.path))
      val mcode = m.waitFor()
      mlog.join()
      return mcode
    } finally {
      try { codec.stop() } catch (e: Exception) {}
      codec.release()
      stream.delete()
    }
  }

  /**
   * Feeds each frame to the encoder and writes all its output, codec config and frames, to out.
   * Frames given to the encoder wait for output; when none comes for STALL_MS, it throws
   * EncoderStall. At the end of input the encoder gets end of stream and is drained.
   */
  private fun encode(codec: MediaCodec, input: InputStream, file: File) {
    val frame = ByteArray(w * h * 3 / 2)
    val info = MediaCodec.BufferInfo()
    var frames = 0L
    var pending = 0
    var lastOut = 0L
    file.outputStream().buffered().use { out ->
      // true เมื่อถึง end of stream
      fun drain(timeoutUs: Long): Boolean {
        while (true) {
          val i = codec.dequeueOutputBuffer(info, timeoutUs)
          if (i == MediaCodec.INFO_TRY_AGAIN_LATER) return false
          if (i < 0) continue
          if (info.size > 0) {
            val b = codec.getOutputBuffer(i)!!
            b.position(info.offset); b.limit(info.offset + info.size)
            val bytes = ByteArray(info.size); b.get(bytes); out.write(bytes)
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) { pending--; lastOut = System.currentTimeMillis() }
          }
          codec.releaseOutputBuffer(i, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
        }
      }
      fun checkStall() {
        if (pending > 0 && System.currentTimeMillis() - lastOut > STALL_MS) throw EncoderStall()
      }
      fun queue(data: ByteArray?) {
        while (true) {
          val i = codec.dequeueInputBuffer(10_000)
          if (i >= 0) {
            codec.getInputBuffer(i)!!.apply { clear(); if (data != null) put(data) }
            val flags = if (data == null) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            codec.queueInputBuffer(i, 0, data?.size ?: 0, frames * 1_000_000L / fps, flags)
            return
          }
          drain(0); checkStall()
        }
      }
      while (readFrame(input, frame)) {
        // นับเวลาค้างตั้งแต่เฟรมแรกที่รอ output
        if (pending++ == 0) lastOut = System.currentTimeMillis()
        queue(frame); frames++
        drain(0); checkStall()
      }
      queue(null)
      while (!drain(10_000)) checkStall()
    }
  }

  /** false when the stream ends, or is closed by a kill, before a whole frame. */
  private fun readFrame(input: InputStream, buf: ByteArray): Boolean {
    var o = 0
    while (o < buf.size) {
      val n = try { input.read(buf, o, buf.size - o) } catch (e: IOException) { -1 }
      if (n < 0) return false
      o += n
    }
    return true
  }

  companion object {
    private const val STALL_MS = 5_000L
  }
}
