/*
 * Stand-in for the phone's hardware H.264 encoder (a device: Robolectric has none). Registered
 * with Robolectric's ShadowMediaCodec for "video/avc", it turns each raw I420 frame into real H.264
 * (Annex B, parameter sets with each key frame) with jcodec, so that HwRender muxes a real stream.
 * A silent one gives no output, as a stuck encoder does. The tests and the start register it.
 */
package standin

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.shadows.ShadowMediaCodec

object StandInEncoder {
  /** Buffers hold a frame of up to 1280×720. */
  private const val FRAME = 1280 * 720 * 3 / 2

  fun register(silent: Boolean = false) {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
      ShadowMediaCodec.CodecConfig(FRAME, FRAME, if (silent) Silent else Avc()))
  }

  private object Silent : ShadowMediaCodec.CodecConfig.Codec {
    override fun process(input: ByteBuffer, output: ByteBuffer) { input.position(input.limit()) }
  }

  private class Avc : ShadowMediaCodec.CodecConfig.Codec {
    private var w = 0
    private var h = 0
    private var enc = H264Encoder.createH264Encoder()

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
      w = format.getInteger(MediaFormat.KEY_WIDTH); h = format.getInteger(MediaFormat.KEY_HEIGHT)
      enc = H264Encoder.createH264Encoder()
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
      if (!input.hasRemaining()) return  // end of stream
      val pic = Picture.create(w, h, ColorSpace.YUV420J)
      // jcodec keeps samples as signed bytes, value - 128
      for (plane in pic.data) for (i in plane.indices) plane[i] = (input.get() - 128).toByte()
      output.put(enc.encodeFrame(pic, ByteBuffer.allocate(w * h * 3)).data)
    }
  }
}
