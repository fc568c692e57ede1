/*
 * Hosts one full-screen Dialog that holds a WebView for React Native callers, and lets them drive
 * that page over the Chrome DevTools Protocol through the app's own devtools socket. open builds
 * the WebView and Dialog on the main thread the first time, then reuses them for each URL,
 * switching the user agent and entering login mode for URLs containing /login. Navigation
 * callbacks pass through loginDone, which dismisses the Dialog once login is judged finished.
 * Every dismissal ends in closeNow, which tears everything down and resolves the promises queued
 * by waitClosed. send lazily connects a Cdp client, a hand-written WebSocket over a LocalSocket,
 * and blocks a worker thread until the reply with the matching id arrives. Cookie, HTTP and file
 * helpers run on background threads and report through Promises.
 */
package com.beltara.mobile

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * TikTok embedded WebView (ไม่เปิดเบราว์เซอร์) + DevTools Protocol พ่วงข้างใน
 *
 * - open(url, visible): เปิด/โหลดหน้าใน Dialog เต็มจอ (visible=true โชว์ / false ไว้หลังฉาก)
 * - waitClosed(): resolve เมื่อ WebView ถูกปิด
 * - close(): ปิด
 * - currentUrl(): URL ปัจจุบันภายใน
 * - send(method, paramsJson): ยิง CDP ไปยังเพจ TikTok ภายใน
 *   ใช้ DevTools socket ของแอปเอง
 */
class TikTokModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    /**
     * Most view state (web, dialog, barView, closeWaiters) is read and written only inside tasks
     * posted here, so it stays on the main thread without locks.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * web and dialog are created together in open and cleared together in closeNow; a non-null
     * dialog is what isOpen and waitClosed treat as open.
     */
    private var web: WebView? = null
    private var dialog: Dialog? = null
    /**
     * Volatile because send sets and clears it on worker threads while closeNow clears it on the
     * main thread.
     */
    @Volatile private var cdp: Cdp? = null
    /**
     * Kept so that a Dialog built later starts with the last text given to setBar, even when
     * setBar ran before open.
     */
    private var barText: String = "TikTok"
    private var barView: TextView? = null
    /**
     * Both user agents stay empty until the first open fills them, which is why open checks
     * isNotEmpty before switching.
     */
    private var deskUA: String = ""
    private var phoneUA: String = ""
    // โหมดล็อกอิน = รันต่อจนจบแล้วปิดเอง (ไม่ใช่ล็อกอิน = อยู่จนผู้ใช้ปิด)
    @Volatile private var loginMode: Boolean = false
    /**
     * Remembers the last /login URL opened, so googleBlocked can reload it after warning the user.
     */
    private var loginUrl: String = ""
    /**
     * Filled by waitClosed and drained by closeNow, both on the main thread.
     */
    private val closeWaiters = ArrayList<Promise>()

    override fun getName(): String = "TikTok"

    /** เปลี่ยนข้อความแถบบน */
    @ReactMethod
    fun setBar(text: String) {
        barText = text
        // When no Dialog exists barView is null, so only the stored text changes.
        main.post { barView?.text = text }
    }

    /** resolve เมื่อ WebView ถูกปิดแล้ว (ทันทีถ้าไม่ได้เปิด) */
    @ReactMethod
    fun waitClosed(promise: Promise) {
        // The check and the add run on the main thread, the same thread where closeNow drains the
        // list, so a close cannot fall between them and leave a promise unresolved.
        main.post {
            if (dialog == null) promise.resolve(true)
            else closeWaiters.add(promise)
        }
    }

    /** WebView เปิดอยู่ไหม */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isOpen(): Boolean = dialog != null

    /** เช็กว่าคุกกี้ของ www.tiktok.com มี sessionid = ล็อกอินแล้ว */
    @ReactMethod
    fun loggedIn(promise: Promise) {
        // getCookie returns null when the site has no cookies; that is treated as an empty header.
        val c = CookieManager.getInstance().getCookie("https://www.tiktok.com") ?: ""
        // Matches a non-empty sessionid at the start or after a semicolon, e.g. "tt=1;
        // sessionid=abc" gives true, while "xsessionid=abc" and "sessionid=" give false.
        promise.resolve(Regex("(^|;\\s*)sessionid=[^;]+").containsMatchIn(c))
    }

    /** ล้างคุกกี้ทั้งหมด แล้วรอล้างเสร็จ (flush) ก่อน resolve */
    @ReactMethod
    fun logout(promise: Promise) {
        // removeAllCookies works asynchronously, so the flush and the resolve wait for its
        // callback; the caller then sees a cleared and persisted store.
        main.post {
            val cm = CookieManager.getInstance()
            cm.removeAllCookies {
                cm.flush()
                promise.resolve(true)
            }
        }
    }

    /** GET จากฝั่ง native (ไม่ใช่ JS fetch ในเพจ) ใส่คุกกี้จาก CookieManager ถ้ามี → คืน status/type/b64 */
    @ReactMethod
    fun httpGet(url: String, promise: Promise) {
        // The blocking request runs on its own thread so the bridge thread is not held; the
        // Promise is settled from that thread.
        thread {
            try {
                val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 20000
                c.readTimeout = 30000
                // Uses the WebView's cookie jar for the same URL, so the request carries the
                // session that the embedded page signed in with.
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/133.0.0.0 Safari/537.36")
                c.setRequestProperty("Accept", "application/json, */*")
                val code = c.responseCode
                // For status 400 and above the body is read from errorStream, so error pages are
                // returned rather than thrown; a null stream gives an empty body.
                val stream = if (code >= 400) c.errorStream else c.inputStream
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                val out = Arguments.createMap()
                out.putInt("status", code)
                out.putString("type", c.contentType ?: "")
                // Base64 without line breaks lets binary and text bodies cross the bridge as one
                // string; the caller decodes it using type.
                out.putString("b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                promise.resolve(out)
            } catch (e: Exception) {
                // Only connection failures, timeouts and bad URLs reject with "http"; HTTP error
                // statuses still resolve.
                promise.reject("http", e.message ?: e.toString(), e)
            }
        }
    }

    /** copy content:// หรือไฟล์ ลงแคชแอป → คืน path จริง */
    @ReactMethod
    fun copyToCache(src: String, name: String, promise: Promise) {
        thread {
            try {
                // The target is cacheDir/name; an existing file with that name is overwritten.
                val out = java.io.File(ctx.cacheDir, name)
                val input: InputStream? = if (src.startsWith("content://")) {
                    ctx.contentResolver.openInputStream(Uri.parse(src))
                } else {
                    java.io.FileInputStream(src.removePrefix("file://"))
                }
                // openInputStream may return null; the !! turns that into an exception that the
                // catch rejects with "copy".
                input!!.use { inp ->
                    java.io.FileOutputStream(out).use { inp.copyTo(it) }
                }
                promise.resolve(out.absolutePath)
            } catch (e: Exception) {
                promise.reject("copy", e.message ?: e.toString(), e)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @ReactMethod
    fun open(url: String, visible: Boolean, promise: Promise) {
        // The whole method runs on the main thread, where the WebView and Dialog must be created
        // and used.
        main.post {
            try {
                val act = ctx.currentActivity
                if (act == null) {
                    promise.reject("noact", "no activity")
                    return@post
                }
                // Turned on at each open and off again in closeNow; it is what lets Cdp reach the
                // webview_devtools_remote socket of this process.
                WebView.setWebContentsDebuggingEnabled(true) // เปิด CDP ให้แอปตัวเองคุม
                // The WebView, bar and Dialog are built only on the first open after a close;
                // later calls just change alpha, user agent and URL.
                if (web == null) {
                    val w = WebView(act)
                    val s = w.settings
                    s.javaScriptEnabled = true
                    s.domStorageEnabled = true
                    s.databaseEnabled = true
                    s.mediaPlaybackRequiresUserGesture = false
                    s.useWideViewPort = true
                    s.loadWithOverviewMode = true
                    s.setSupportZoom(true)
                    s.builtInZoomControls = true
                    s.displayZoomControls = false
                    s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                    // เก็บ UA เครื่องไว้ใช้ตอนล็อกอิน + ดึงเวอร์ชัน Chrome จริง
                    val ver = Regex("Chrome/([\\d.]+)").find(s.userAgentString)?.groupValues?.get(1) ?: "131.0.0.0"
                    // The version comes from the default user agent, e.g. "...
                    // Chrome/126.0.6478.71 Mobile ..." gives "126.0.6478.71", so the desktop
                    // string names the real engine; without a Chrome token the fixed fallback is
                    // used.
                    phoneUA = s.userAgentString
                    // UA Windows เดสก์ท็อป (ใช้กับหน้าปกติ)
                    deskUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$ver Safari/537.36"
                    s.userAgentString = deskUA

                    val cm = CookieManager.getInstance()
                    cm.setAcceptCookie(true)
                    // Third-party cookies are accepted for this WebView so sign-in flows that set
                    // cookies from other domains keep them.
                    cm.setAcceptThirdPartyCookies(w, true)

                    w.webViewClient = object : WebViewClient() {
                        // ทุกการนำทางให้ loginDone ตัดสินก่อน แล้วกันลิงก์ที่พาออกแอป
                        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                            // A request with no URL falls through to normal loading.
                            val u = req?.url?.toString() ?: return false
                            // loginDone decides first; true cancels the navigation, either because
                            // login finished and the Dialog is being dismissed or because an app
                            // link was blocked.
                            if (loginDone(u)) return true
                            // Google บล็อก OAuth ใน WebView → แจ้งผู้ใช้
                            if (loginMode && u.contains("disallowed_useragent", true)) {
                                googleBlocked(view)
                                return true
                            }
                            val scheme = u.substringBefore(':')
                            if (scheme == "http" || scheme == "https") return false // ยอมลิงก์ปกติ/OAuth ใน WebView
                            // intent/market/tiktok:// = พยายามพาออกแอป → บล็อก
                            return true
                        }
                        // loadUrl does not pass through shouldOverrideUrlLoading, so this gives
                        // loginDone a look at pages reached that way; its result is ignored since
                        // the page has already loaded.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            loginDone(url ?: "")
                        }
                    }
                    w.webChromeClient = object : WebChromeClient() {}
                    w.setBackgroundColor(Color.WHITE)
                    web = w

                    val d = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    val root = LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(Color.parseColor("#0b1210"))
                    }
                    // Converts dp to pixels, e.g. density 2.75 gives 38 px left padding and 22 px
                    // on the other sides.
                    val dp = act.resources.displayMetrics.density
                    val bar = LinearLayout(act).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding((14*dp).toInt(), (8*dp).toInt(), (8*dp).toInt(), (8*dp).toInt())
                    }
                    val tv = TextView(act).apply {
                        setTextColor(Color.WHITE); textSize = 14f; text = barText
                    }
                    barView = tv
                    // Zero width with weight 1 lets the title fill the row and pushes the close
                    // button to the right edge.
                    bar.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    val btn = Button(act).apply {
                        text = "ปิด"
                        // Only dismisses; the dismiss listener does the cleanup, so the button,
                        // back handling and loginDone share one teardown path.
                        setOnClickListener { try { dialog?.dismiss() } catch (_: Exception) {} }
                    }
                    bar.addView(btn)
                    root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    // Height 0 with weight 1 gives the WebView all space under the bar.
                    root.addView(w, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                    d.setContentView(root)
                    // However the Dialog is dismissed, closeNow destroys the WebView and clears
                    // these fields, so the next open rebuilds everything.
                    d.setOnDismissListener { closeNow() }
                    // ปุ่ม Back ของเครื่อง: ย้อนหน้าเว็บก่อน แล้วค่อยปิด
                    d.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            val w0 = web
                            // With page history, both key down and up are consumed but only
                            // ACTION_UP navigates, so one press goes back one page; without
                            // history false lets the Dialog's default back handling dismiss it.
                            if (w0 != null && w0.canGoBack()) {
                                if (event.action == KeyEvent.ACTION_UP) w0.goBack()
                                true
                            } else false
                        } else false
                    }
                    // Android 13+ predictive back
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        // On API 33 and above back gestures reach this callback instead, which
                        // goes back in history or dismisses when there is none.
                        d.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
                        ) {
                            val w0 = web
                            if (w0 != null && w0.canGoBack()) w0.goBack()
                            else try { d.dismiss() } catch (_: Exception) {}
                        }
                    }
                    d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    d.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    dialog = d
                }

                // Not null here, because it was either just built or kept from an earlier open.
                val w = web!!
                // With visible false the Dialog is still shown but the WebView is drawn at alpha
                // 0.02, so the page keeps loading and running scripts while nearly invisible.
                w.alpha = if (visible) 1f else 0.02f
                // ไม่ show ซ้ำถ้าเปิดอยู่แล้ว
                if (dialog?.isShowing != true) dialog?.show()

                val loginOpen = url.contains("/login")
                if (loginOpen) loginUrl = url
                loginMode = loginOpen
                // /login → UA เครื่อง; หน้าเว็บปกติ → เดสก์ท็อป
                val wantUa = if (loginMode && phoneUA.isNotEmpty()) phoneUA else deskUA
                // Switched only when it differs, and before loadUrl so the new request already
                // carries it.
                if (wantUa.isNotEmpty() && w.settings.userAgentString != wantUa) w.settings.userAgentString = wantUa
                w.loadUrl(url)
                // Resolves with the user agent now in effect, so the caller knows which one the
                // page sees.
                promise.resolve(w.settings.userAgentString)
            } catch (e: Exception) {
                promise.reject("open", e.message, e)
            }
        }
    }

    /**
     * Tears down in order: the CDP link first, then a cookie flush so the session persists, then
     * the fields are nulled before dismiss, so when the dismiss listener calls closeNow again it
     * finds nothing left to dismiss or destroy.
     */
    private fun closeNow() {
        try { cdp?.close() } catch (_: Exception) {}
        cdp = null
        try { CookieManager.getInstance().flush() } catch (_: Exception) {}
        val w = web
        web = null
        val d = dialog
        dialog = null
        if (d != null) try { if (d.isShowing) d.dismiss() } catch (_: Exception) {}
        if (w != null) try { w.destroy() } catch (_: Exception) {}
        try { WebView.setWebContentsDebuggingEnabled(false) } catch (_: Exception) {}
        barView = null
        // The list is copied and cleared before resolving, so each waiter is resolved once and a
        // failing resolve does not stop the rest.
        val waiters = closeWaiters.toList()
        closeWaiters.clear()
        for (p in waiters) try { p.resolve(true) } catch (_: Exception) {}
    }

    @ReactMethod
    fun close(promise: Promise) {
        // Resolves only after teardown has run on the main thread.
        main.post { closeNow(); promise.resolve(true) }
    }

    @ReactMethod
    fun currentUrl(promise: Promise) {
        // The URL is read on the main thread; an empty string means no WebView exists.
        main.post { promise.resolve(web?.url ?: "") }
    }

    /** ยิง CDP ไปเพจ TikTok ภายในตรง (ต่อ socket ใหม่ถ้ายังไม่มี, พังแล้วทิ้ง) */
    @ReactMethod
    fun send(method: String, paramsJson: String, promise: Promise) {
        // A worker thread is used because call can block for up to 60 seconds.
        thread {
            try {
                // The lock makes concurrent sends share one connection instead of each opening a
                // socket; a connect failure goes to the catch.
                val c = synchronized(this) { cdp ?: Cdp.connect().also { cdp = it } }
                // Blank params become an empty object; invalid JSON throws and rejects.
                val res = c.call(method, if (paramsJson.isBlank()) JSONObject() else JSONObject(paramsJson), 60_000)
                promise.resolve(res.toString())
            } catch (e: Exception) {
                // Any failure, including a timeout or a CDP error reply, drops the connection so
                // the next send reconnects.
                try { cdp?.close() } catch (_: Exception) {}
                cdp = null
                promise.reject("cdp", e.message ?: e.toString(), e)
            }
        }
    }

    /** probe: คืน /json/list ของ devtools socket */
    @ReactMethod
    fun probe(promise: Promise) {
        thread {
            // Resolves with the raw JSON body listing the debuggable targets.
            try { promise.resolve(Cdp.httpGet("/json/list")) }
            catch (e: Exception) { promise.reject("probe", e.message ?: e.toString(), e) }
        }
    }

    /**
     * DevTools ของ WebView ผูก abstract unix socket "webview_devtools_remote_<pid>".
     * คุยผ่าน WebSocket ที่เขียนเองบน LocalSocket
     */
    class Cdp private constructor(private val sock: LocalSocket) {
        private val out: OutputStream = sock.outputStream
        private val inp: InputStream = sock.inputStream
        /**
         * Request ids start at 1 and grow per call, so each reply can be matched to its caller.
         */
        private val ids = AtomicInteger(1)
        /**
         * Maps a request id to a one-slot queue; the reader thread offers the reply and the caller
         * polls it.
         */
        private val waits = ConcurrentHashMap<Int, ArrayBlockingQueue<JSONObject>>()
        private val rnd = SecureRandom()
        /**
         * Cleared by a close frame, by the end of reading, or by close(); call refuses new
         * requests once it is false.
         */
        @Volatile private var alive = true

        /**
         * One reader thread parses frames: the first byte holds FIN (0x80) and the opcode (low 4
         * bits), the second the mask bit and a 7-bit length, where 126 means a 2-byte and 127 an
         * 8-byte big-endian length follows.
         */
        private fun startReader() {
            thread {
                try {
                    val msg = ByteArrayOutputStream()
                    while (alive) {
                        val b0 = inp.read()
                        if (b0 < 0) break
                        val b1 = inp.read()
                        if (b1 < 0) break
                        val op = b0 and 0x0F
                        val fin = (b0 and 0x80) != 0
                        var len = (b1 and 0x7F).toLong()
                        // E.g. header bytes 0x81 0x7E 0x01 0x2C mean a final text frame whose
                        // length marker 126 is followed by 0x012C, i.e. 300 bytes.
                        if (len == 126L) {
                            len = (inp.read() shl 8 or inp.read()).toLong()
                        } else if (len == 127L) {
                            len = 0
                            for (i in 0 until 8) len = (len shl 8) or inp.read().toLong()
                        }
                        val masked = (b1 and 0x80) != 0
                        val mask = if (masked) ByteArray(4).also { readFully(it) } else null
                        val data = ByteArray(len.toInt()).also { readFully(it) }
                        // If a frame arrives masked, its data is XORed with the 4-byte key,
                        // repeating every four bytes.
                        if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()

                        when (op) {
                            // A close frame ends the loop without sending a close reply.
                            0x8 -> { alive = false } // close
                            0x9 -> { // ping -> pong
                                sendFrame(0xA, data)
                            }
                            0x1, 0x0, 0x2 -> { // text/binary/cont
                                // Fragments collect in msg until FIN, then the whole message is
                                // decoded as UTF-8 JSON.
                                msg.write(data)
                                if (fin) {
                                    val text = msg.toString("UTF-8")
                                    msg.reset()
                                    try {
                                        val j = JSONObject(text)
                                        // Only messages with an id are replies; events carrying
                                        // just a method are dropped. remove hands each reply out
                                        // once, and replies for ids no longer waiting are
                                        // discarded.
                                        if (j.has("id")) {
                                            waits.remove(j.getInt("id"))?.offer(j)
                                        }
                                    } catch (_: Exception) {}
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
                // After the loop ends for any reason, each waiting caller gets a synthetic
                // "closed" error, so call throws now instead of waiting out its timeout.
                alive = false
                for (q in waits.values) q.offer(JSONObject().put("error", JSONObject().put("message", "closed")))
            }
        }

        /**
         * read may return fewer bytes than asked, so this loops; end of stream mid-frame throws
         * and ends the reader.
         */
        private fun readFully(b: ByteArray) {
            var o = 0
            while (o < b.size) {
                val n = inp.read(b, o, b.size - o)
                if (n < 0) throw Exception("eof")
                o += n
            }
        }

        /**
         * Synchronized so frames from several calling threads and pongs from the reader never
         * interleave their bytes on the socket.
         */
        @Synchronized
        private fun sendFrame(opcode: Int, data: ByteArray) {
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode) // FIN + op
            val n = data.size
            // Length encoding with the mask bit set: 10 bytes gives 0x8A; 300 bytes gives 0xFE
            // then 0x01 0x2C; 70000 bytes gives 0xFF then eight length bytes.
            if (n < 126) head.write(0x80 or n)
            else if (n < 65536) { head.write(0x80 or 126); head.write(n shr 8); head.write(n and 0xFF) }
            else { head.write(0x80 or 127); for (i in 7 downTo 0) head.write(((n.toLong() shr (i * 8)) and 0xFF).toInt()) }
            // Every client frame is masked with a fresh random 4-byte key, as WebSocket requires
            // for client-to-server frames.
            val mask = ByteArray(4).also { rnd.nextBytes(it) }
            head.write(mask)
            val masked = ByteArray(n) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() }
            out.write(head.toByteArray())
            out.write(masked)
            out.flush()
        }

        fun call(method: String, params: JSONObject, timeoutMs: Long): JSONObject {
            if (!alive) throw Exception("closed")
            val id = ids.getAndIncrement()
            val q = ArrayBlockingQueue<JSONObject>(1)
            // The queue is registered before sending, so a reply that arrives at once is not
            // missed.
            waits[id] = q
            val req = JSONObject().put("id", id).put("method", method).put("params", params)
            sendFrame(0x1, req.toString().toByteArray(Charsets.UTF_8))
            val res = q.poll(timeoutMs, TimeUnit.MILLISECONDS)
            if (res == null) {
                // On timeout the entry is removed, so a late reply is discarded by the reader.
                waits.remove(id)
                throw Exception("timeout $method")
            }
            // A CDP error object becomes an exception with its message; otherwise the result
            // object is returned, or an empty one when absent.
            if (res.has("error")) throw Exception(res.getJSONObject("error").optString("message", "error"))
            return res.optJSONObject("result") ?: JSONObject()
        }

        fun close() {
            // Closing the socket makes the reader's blocked read fail or hit end of stream, and
            // the reader then fails any pending calls.
            alive = false
            try { sock.close() } catch (_: Exception) {}
        }

        companion object {
            private fun sockName(): String {
                // The name depends on this process id, so only this app's own WebView devtools
                // endpoint is reached.
                val pid = android.os.Process.myPid()
                return "webview_devtools_remote_$pid"
            }

            private fun open(): LocalSocket {
                val s = LocalSocket()
                // The abstract namespace has no filesystem entry; the name alone identifies the
                // socket.
                s.connect(LocalSocketAddress(sockName(), LocalSocketAddress.Namespace.ABSTRACT))
                return s
            }

            /**
             * Reads one byte at a time so no body bytes are consumed; win keeps the last four
             * bytes, e.g. after 0D 0A 0D 0A it equals 0x0D0A0D0A and reading stops. End of stream
             * also stops it.
             */
            private fun readHead(inp: InputStream): String {
                val b = ByteArrayOutputStream()
                var win = 0
                while (true) {
                    val c = inp.read()
                    if (c < 0) break
                    b.write(c)
                    win = (win shl 8) or c
                    if (win == 0x0D0A0D0A) break // \r\n\r\n
                }
                return b.toString("UTF-8")
            }

            /**
             * A one-shot HTTP/1.1 GET on a fresh socket; a missing Content-Length gives an empty
             * body, and a short read returns what arrived.
             */
            fun httpGet(path: String): String {
                val s = open()
                try {
                    s.outputStream.write("GET $path HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
                    s.outputStream.flush()
                    val head = readHead(s.inputStream)
                    val cl = Regex("(?i)content-length:\\s*(\\d+)").find(head)
                    val len = cl?.groupValues?.get(1)?.toInt() ?: 0
                    val body = ByteArray(len)
                    var o = 0
                    while (o < len) {
                        val n = s.inputStream.read(body, o, len - o)
                        if (n < 0) break
                        o += n
                    }
                    return String(body, 0, o, Charsets.UTF_8)
                } finally {
                    try { s.close() } catch (_: Exception) {}
                }
            }

            fun connect(): Cdp {
                val list = JSONArray(httpGet("/json/list"))
                var target: JSONObject? = null
                // เลือกเพจที่ URL มี tiktok ก่อน
                for (i in 0 until list.length()) {
                    val o = list.getJSONObject(i)
                    // Targets are chosen in order: first a page whose URL contains "tiktok", then
                    // any page not on an about: URL, then simply the first entry.
                    if (o.optString("type") == "page" && o.optString("url").contains("tiktok")) {
                        target = o; break
                    }
                }
                // ยังไม่ใช่ tiktok ชัดๆ → เลือกเพจที่ URL ไม่ใช่ about: (ข้าม blank เริ่มต้น)
                if (target == null) {
                    for (i in 0 until list.length()) {
                        val o = list.getJSONObject(i)
                        if (o.optString("type") == "page" && !o.optString("url").startsWith("about:")) {
                            target = o; break
                        }
                    }
                }
                if (target == null && list.length() > 0) target = list.getJSONObject(0)
                val t = target ?: throw Exception("no page target")
                val wsUrl = t.optString("webSocketDebuggerUrl") ?: throw Exception("no page target")
                val path = Regex("ws://[^/]+(/.*)").find(wsUrl)?.groupValues?.get(1) ?: throw Exception("bad ws url")

                val s = open()
                val keyBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val key = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
                val req = "GET $path HTTP/1.1\r\nHost: localhost\r\n" +
                    "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
                s.outputStream.write(req.toByteArray(Charsets.UTF_8))
                s.outputStream.flush()
                val head = readHead(s.inputStream)
                // Success is taken as " 101" anywhere in the header; otherwise the socket is
                // closed and the status line goes into the exception.
                if (!head.contains(" 101")) {
                    s.close()
                    throw Exception("ws upgrade failed: ${head.lineSequence().firstOrNull()}")
                }
                val c = Cdp(s)
                // The reader starts only after the handshake, so it sees frames and never the HTTP
                // header.
                c.startReader()
                return c
            }
        }
    }
    /**
     * The script sets window.__ttNN so a second injection into the same page does not start
     * another timer; it clicks only visible elements whose trimmed text matches exactly, and
     * resets the flag when it stops so a later injection can run again.
     */
    companion object {
        /** กดปุ่ม "Not now" / "ไม่ใช่ตอนนี้" / "ไว้ทีหลัง" / "ภายหลัง" ให้เอง วนเช็กทุก 700ms สูงสุด 60 รอบ */
        private const val NOT_NOW_JS = "(function(){if(window.__ttNN)return;window.__ttNN=1;var n=0;var t=setInterval(function(){n++;if(n>60){clearInterval(t);window.__ttNN=0;return;}\n" +
            "var bs=document.querySelectorAll('button,a,div[role=button],span[role=button]');for(var i=0;i<bs.length;i++){var b=bs[i];var s=(b.innerText||'').trim();\n" +
            "if(/^(Not now|ไม่ใช่ตอนนี้|ไว้ทีหลัง|ภายหลัง)$/i.test(s)&&b.offsetParent!==null){b.click();}}},700);})();"
    }

    /**
     * ตัดสินจาก URL ที่กำลังไปในโหมดล็อกอิน:
     * เข้า tiktokstudio หรือลิงก์พาออกแอป (market:/intent:/onelink.me) ที่มี sessionid แล้ว = จบ → ปิด dialog;
     * ลิงก์พาออกแอปแต่ยังไม่มี sessionid → บล็อกแล้วกด "Not now" ให้
     */
    private fun loginDone(url: String): Boolean {
        Log.d("TTLOGIN", "nav mode=$loginMode $url")
        // Outside login mode no navigation is intercepted.
        if (!loginMode) return false
        val appLink = url.startsWith("market:") || url.startsWith("intent:") || url.contains("onelink.me")
        if (!appLink && !Regex("^https://(www\\.)?tiktok\\.com/tiktokstudio").containsMatchIn(url)) return false
        if (appLink) {
            val chk = CookieManager.getInstance().getCookie("https://www.tiktok.com") ?: ""
            // An app link before sessionid exists is blocked, and the script is injected to
            // dismiss the prompt that caused it.
            if (!Regex("(^|;\\s*)sessionid=[^;]+").containsMatchIn(chk)) {
                web?.let { w0 ->
                    main.post {
                        try { w0.evaluateJavascript(NOT_NOW_JS, null) } catch (_: Exception) {}
                    }
                }
                return true
            }
        }
        // loginMode is cleared first so later callbacks such as onPageFinished do not decide
        // again; the dismiss is posted, so it runs after the current WebViewClient callback
        // returns.
        loginMode = false
        main.post {
            try { dialog?.dismiss() } catch (_: Exception) {}
        }
        return true
    }

    /** Google บล็อก OAuth ใน WebView → แจ้งผู้ใช้ แล้วพาไป /login รอบใหม่ (หรือย้อนกลับ) */
    private fun googleBlocked(view: WebView?) {
        // Without an activity nothing is shown, while the caller still cancels the navigation.
        val act = ctx.currentActivity ?: return
        main.post {
            try {
                val d = dialog
                // The alert uses the Dialog's context when there is one, so it appears above the
                // full-screen Dialog.
                val host: android.content.Context = d?.context ?: act
                android.app.AlertDialog.Builder(host)
                    .setTitle("ล็อกอินด้วย Google ในแอปไม่ได้")
                    .setMessage("Google ไม่อนุญาตให้ล็อกอินผ่านแอปอื่น\nให้ใช้ เบอร์โทร / อีเมล, LINE หรือ Facebook แทน")
                    .setPositiveButton("ตกลง") { _, _ -> }
                    .show()
            } catch (_: Exception) {}
            try {
                // Returns to the login page if one was opened, otherwise steps back in history
                // when possible.
                if (loginUrl.isNotEmpty()) view?.loadUrl(loginUrl)
                else if (view?.canGoBack() == true) view.goBack()
            } catch (_: Exception) {}
        }
    }
}
