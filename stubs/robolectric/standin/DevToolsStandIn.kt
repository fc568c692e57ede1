/*
 * Stand-in for WebView's DevTools server (part of the browser engine; Robolectric's WebView has
 * none). On loopback, under the name webview_devtools_remote_<pid> that ShadowLocalSocket maps,
 * it answers HTTP GET /json/list with the pages it is given, upgrades /devtools/page/N to a
 * WebSocket, and answers each request once, by its id, with what handler gives for its method and
 * params, or with an error carrying the message of what handler throws. drop() closes every open
 * connection, as a dying page does.
 */
package standin

import android.os.Process
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class DevToolsStandIn(
  private val pages: () -> List<String>,
  private val handler: (method: String, params: JSONObject) -> JSONObject,
) : AutoCloseable {
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val open = CopyOnWriteArrayList<Socket>()

  init {
    ports["webview_devtools_remote_${Process.myPid()}"] = server.localPort
    thread(isDaemon = true) {
      while (!server.isClosed) {
        val s = try { server.accept() } catch (e: Exception) { break }
        open.add(s)
        thread(isDaemon = true) { try { serve(s) } catch (e: Exception) {} finally { open.remove(s); s.close() } }
      }
    }
  }

  fun drop() { open.forEach { it.close() } }

  override fun close() { server.close(); drop() }

  private fun serve(s: Socket) {
    val inp = s.getInputStream()
    val out = s.getOutputStream()
    val head = StringBuilder()
    while (!head.endsWith("\r\n\r\n")) { val c = inp.read(); if (c < 0) return; head.append(c.toChar()) }
    val path = head.split(' ')[1]
    val key = Regex("(?i)sec-websocket-key:\\s*(\\S+)").find(head)?.groupValues?.get(1)
    if (key == null) {
      val body = if (path == "/json/list") JSONArray(pages().mapIndexed { i, url ->
        JSONObject().put("id", "$i").put("type", "page").put("url", url)
          .put("webSocketDebuggerUrl", "ws://127.0.0.1/devtools/page/$i")
      }).toString().toByteArray() else ByteArray(0)
      val status = if (path == "/json/list") "200 OK" else "404 Not Found"
      out.write("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
      out.write(body); out.flush()
      return
    }
    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
      .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
      "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
    out.flush()
    while (true) {
      val b0 = inp.read(); if (b0 < 0 || b0 and 0x0F == 0x8) return
      val b1 = inp.read()
      var len = (b1 and 0x7F).toLong()
      if (len == 126L) len = (inp.read() shl 8 or inp.read()).toLong()
      else if (len == 127L) { len = 0; repeat(8) { len = len shl 8 or inp.read().toLong() } }
      val mask = if (b1 and 0x80 != 0) readN(inp, 4) else ByteArray(4)
      val data = readN(inp, len.toInt())
      for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
      if (b0 and 0x0F != 0x1) continue
      val req = JSONObject(String(data, Charsets.UTF_8))
      val reply = JSONObject().put("id", req.getInt("id"))
      try { reply.put("result", handler(req.getString("method"), req.optJSONObject("params") ?: JSONObject())) }
      catch (e: Exception) { reply.put("error", JSONObject().put("message", e.message)) }
      val bytes = reply.toString().toByteArray()
      out.write(0x81)
      if (bytes.size < 126) out.write(bytes.size)
      else { out.write(126); out.write(bytes.size shr 8); out.write(bytes.size and 0xFF) }
      out.write(bytes); out.flush()
    }
  }

  private fun readN(inp: InputStream, n: Int): ByteArray {
    val b = ByteArray(n)
    var o = 0
    while (o < n) { val k = inp.read(b, o, n - o); if (k < 0) error("eof"); o += k }
    return b
  }

  companion object {
    /** Abstract socket names served on loopback, for ShadowLocalSocket. */
    val ports = ConcurrentHashMap<String, Int>()
  }
}
