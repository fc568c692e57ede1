/*
 * Shadow of android.net.LocalSocket (Robolectric has no working local sockets): connect reaches a
 * name that DevToolsStandIn serves through a loopback TCP socket; any other name is refused.
 */
package standin

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class ShadowLocalSocket {
  private var socket: Socket? = null

  @Implementation
  fun connect(endpoint: LocalSocketAddress) {
    val port = DevToolsStandIn.ports[endpoint.name] ?: throw IOException("Connection refused")
    socket = Socket(InetAddress.getLoopbackAddress(), port)
  }

  @Implementation
  fun getInputStream(): InputStream = socket?.getInputStream() ?: throw IOException("not connected")

  @Implementation
  fun getOutputStream(): OutputStream = socket?.getOutputStream() ?: throw IOException("not connected")

  @Implementation
  fun close() { socket?.close() }
}
