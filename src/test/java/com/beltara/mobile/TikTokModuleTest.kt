package com.beltara.mobile

import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.DevToolsStandIn
import standin.ShadowLocalSocket

@Config(shadows = [ShadowLocalSocket::class])
class TikTokModuleTest : AppTest() {
  private val tt get() = module<TikTokModule>("TikTok")
  private val web get() = field(tt, "web") as WebView

  /** A navigation handed to the module's WebViewClient as the engine would; true means blocked. */
  private fun nav(url: String): Boolean {
    val req = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, req).also { idle() }
  }

  private fun waiter() = TestPromise().also { tt.waitClosed(it); idle() }

  @Test
  fun openBarUrlAndWaitClosed() {
    assertEquals(true, await { tt.waitClosed(it) })
    assertTrue((await { tt.open("https://www.tiktok.com/foryou", true, it) } as String).contains("Windows NT"))
    assertTrue(tt.isOpen() && ShadowDialog.getLatestDialog().isShowing)
    assertEquals("https://www.tiktok.com/foryou", await { tt.currentUrl(it) })
    tt.setBar("Uploading")
    idle()
    assertEquals("Uploading", (field(tt, "barView") as TextView).text)
    val w = waiter()
    assertFalse(w.result.isDone)
    assertEquals(true, await { tt.close(it) })
    assertEquals(true, w.result.get())
    assertFalse(tt.isOpen())
    await { tt.open("https://www.tiktok.com/foryou", false, it) }
    assertEquals(0.02f, web.alpha)
    val w2 = waiter()
    ((field(tt, "barView") as View).parent as ViewGroup).getChildAt(1).performClick()
    idle()
    assertEquals(true, w2.result.get())
    assertFalse(tt.isOpen())
  }

  @Test
  fun loginUsesThePhoneAgentAndClosesOnTheStudioPage() {
    assertFalse((await { tt.open("https://www.tiktok.com/login", true, it) } as String).contains("Windows NT"))
    assertFalse(nav("https://www.tiktok.com/foryou"))
    assertTrue(tt.isOpen())
    assertTrue(nav("https://www.tiktok.com/tiktokstudio/upload"))
    assertFalse(tt.isOpen())
  }

  @Test
  fun loginAppLinksNeedTheSessionAndGoogleIsRefused() {
    await { tt.open("https://www.tiktok.com/login", true, it) }
    assertTrue(nav("intent://open#Intent;end"))
    assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("Not now"))
    assertTrue(tt.isOpen())
    assertTrue(nav("https://accounts.google.com/signin?e=disallowed_useragent"))
    assertEquals("ล็อกอินด้วย Google ในแอปไม่ได้", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    assertEquals("https://www.tiktok.com/login", shadowOf(web).lastLoadedUrl)
    CookieManager.getInstance().setCookie("https://www.tiktok.com", "sessionid=abc")
    assertTrue(nav("market://details?id=com.ss.android"))
    assertFalse(tt.isOpen())
  }

  @Test
  fun loggedInFollowsTheSessionCookieAndLogoutClearsIt() {
    assertEquals(false, await { tt.loggedIn(it) })
    CookieManager.getInstance().setCookie("https://www.tiktok.com", "sessionid=abc")
    assertEquals(true, await { tt.loggedIn(it) })
    assertEquals(true, await { tt.logout(it) })
    assertEquals(false, await { tt.loggedIn(it) })
  }

  @Test
  fun httpGetSendsTheCookieAndGivesStatusTypeBody() {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { ex ->
      val body = (ex.requestHeaders.getFirst("Cookie") ?: "").toByteArray()
      ex.responseHeaders.add("Content-Type", "text/plain")
      ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    s.start()
    try {
      val url = "http://127.0.0.1:${s.address.port}"
      CookieManager.getInstance().setCookie(url, "sessionid=abc")
      val r = await { tt.httpGet("$url/a", it) } as Map<*, *>
      assertEquals(listOf(200, "text/plain"), listOf(r["status"], r["type"]))
      assertEquals("sessionid=abc", String(Base64.decode(r["b64"] as String, 0)))
      assertEquals(404, (await { tt.httpGet("$url/missing", it) } as Map<*, *>)["status"])
    } finally { s.stop(0) }
  }

  @Test
  fun copyToCacheFromAFileAndAContentUri() {
    val src = File(app.filesDir, "s.bin").apply { writeBytes(byteArrayOf(1, 2)) }
    assertEquals(File(app.cacheDir, "a.bin").path, await { tt.copyToCache("file://" + src.path, "a.bin", it) })
    assertEquals(listOf<Byte>(1, 2), File(app.cacheDir, "a.bin").readBytes().toList())
    val out = await { tt.copyToCache(served("c.bin", byteArrayOf(3)).toString(), "b.bin", it) } as String
    assertEquals(listOf<Byte>(3), File(out).readBytes().toList())
  }

  @Test
  fun sendAndProbeTalkToThePageOverDevTools() {
    await { tt.open("https://www.tiktok.com/foryou", false, it) }
    DevToolsStandIn({ listOf("about:blank", web.url!!) }) { method, params ->
      if (method == "Bad.method") error("'Bad.method' wasn't found") else JSONObject().put("got", params)
    }.use { dev ->
      assertEquals("https://www.tiktok.com/foryou", JSONArray(await { tt.probe(it) } as String).getJSONObject(1).getString("url"))
      val bad = runCatching { await { tt.send("Bad.method", "", it) } }.exceptionOrNull()
      assertEquals("'Bad.method' wasn't found", bad?.message)
      assertEquals("""{"got":{"expression":"1"}}""", await { tt.send("Runtime.evaluate", """{"expression":"1"}""", it) })
      dev.drop()
      Thread.sleep(200)
      assertTrue(runCatching { await { tt.send("Page.reload", "", it) } }.isFailure)
      assertEquals("""{"got":{}}""", await { tt.send("Page.reload", "", it) })
    }
  }
}
