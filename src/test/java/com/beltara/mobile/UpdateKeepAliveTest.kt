/*
 * Tests the Ffmpeg native module's app-update and keep-alive paths under Robolectric. apk() builds
 * real APKs with the aapt tool, and serve() puts them behind a loopback HTTPS server whose
 * self-signed key store the JVM is told to trust; hits counts every request it answers. stop()
 * shuts that server after each test. The tests cover the version and install-grant queries, a
 * download that opens the package installer and is then reused from cache, the refusal of bad
 * links and files, and a keep-alive service that holds a wake lock and a headless task until it is
 * turned off.
 */
package com.beltara.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class UpdateKeepAliveTest : AppTest() {
  /**
   * Evaluated on each access through the getter, so every use asks module() again.
   */
  private val ff get() = module<FfmpegModule>("Ffmpeg")
  /**
   * Counts requests to every path on the server; the update test reads it to show that a second
   * update call did not download again.
   */
  private val hits = AtomicInteger()
  private var server: HttpsServer? = null

  /** An APK made with aapt: at least 1,000,000 bytes of package pkg at version code. */
  private fun apk(pkg: String, code: Int): ByteArray {
    val d = Files.createTempDirectory("apk").toFile()
    File(d, "AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$code" />""")
    // The fixed seed gives the same padding bytes every run, and random bytes barely compress, so
    // the packaged APK stays above the size the doc comment promises.
    File(d, "a").mkdirs(); File(d, "a/pad").writeBytes(Random(1).nextBytes(1_100_000))
    val out = File(d, "x.apk")
    // The framework resource package supplies the android: attribute definitions that the manifest
    // uses; waitFor blocks until aapt exits.
    ProcessBuilder("aapt", "package", "-f", "-M", "$d/AndroidManifest.xml", "-A", "$d/a", "-I",
      "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start().waitFor()
    return out.readBytes()
  }

  /** HTTPS on loopback with a self-signed certificate that the JVM is told to trust. */
  private fun serve(files: Map<String, ByteArray>): String {
    val d = Files.createTempDirectory("tls").toFile()
    ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", "$d/ks.p12", "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
    val ks = KeyStore.getInstance("PKCS12").apply { File(d, "ks.p12").inputStream().use { load(it, "secret".toCharArray()) } }
    val ssl = SSLContext.getInstance("TLS")
    // One key store serves as both the key source and the trust source, so the server's
    // self-signed certificate is trusted by clients that use this context.
    ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, "secret".toCharArray()) }.keyManagers,
      TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
    // Sets the JVM-wide default, so HttpsURLConnections opened afterwards, including the module's
    // own download, trust this server.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    // Port 0 lets the system pick a free port, and the returned base URL carries it.
    val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.httpsConfigurator = HttpsConfigurator(ssl)
    s.createContext("/") { ex ->
      hits.incrementAndGet()
      // Only paths in files are served; any other path makes getValue throw.
      val body = files.getValue(ex.requestURI.path)
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    s.start()
    server = s
    return "https://127.0.0.1:${s.address.port}"
  }

  /**
   * Runs after every test; server is null when the test never called serve.
   */
  @After
  fun stop() { server?.stop(0) }

  /**
   * Must match the path in the content URI checked in the download test (fileprovider,
   * update/app.apk).
   */
  private val apkFile get() = File(app.cacheDir, "update/app.apk")

  @Test
  fun appVersionAndCanInstall() {
    assertEquals(mapOf("code" to 1.0, "name" to "1.0"), ff.appVersion().toHashMap())
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(ff.canInstall())
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertFalse(ff.canInstall())
  }

  @Test
  fun updateAppDownloadsVerifiesAndOpensTheInstaller() {
    val base = serve(mapOf("/app.apk" to apk("com.beltara.mobile", 2)))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // The expected version 2.0 matches the APK's version code 2, and the grant is on, so the
    // module answers "install".
    assertEquals("install", await { ff.updateApp("$base/app.apk", 2.0, it) })
    val i = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, i.action)
    assertEquals("content://com.beltara.mobile.fileprovider/update/app.apk", i.dataString)
    assertEquals("application/vnd.android.package-archive", i.type)
    assertEquals(100, events("apkProgress").last()["pct"])
    // a good cached APK is reused; without the install grant the settings screen opens
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // hits stays at 1 after this call, because the cached APK from the first call is checked and
    // reused without a second request.
    assertEquals("permission", await { ff.updateApp("$base/app.apk", 2.0, it) })
    assertEquals(1, hits.get())
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun updateAppRefusesBadLinksAndBadFiles() {
    // A plain http link is refused before any server exists, so no request is made.
    assertEquals("ลิงก์ไม่ถูกต้อง", runCatching { await { ff.updateApp("http://example.com/a.apk", 0.0, it) } }.exceptionOrNull()?.message)
    val base = serve(mapOf("/other.apk" to apk("com.other.app", 5), "/old.apk" to apk("com.beltara.mobile", 1)))
    // One APK has another package name, and the other has version code 1, the same code appVersion
    // reported; both fail with the same message, and no file is left in the cache.
    for (f in listOf("other.apk", "old.apk")) {
      val e = runCatching { await { ff.updateApp("$base/$f", 0.0, it) } }.exceptionOrNull()
      assertEquals("ไฟล์ที่โหลดมาไม่ถูกต้อง ลองใหม่อีกครั้ง", e?.message)
      assertFalse(apkFile.exists())
    }
  }

  @Test
  fun keepAliveRunsTheServiceWakeLockAndHeadlessTaskOnce() {
    // Calling this twice must still start one service and one headless task.
    ff.keepAlive(true, "rendering")
    ff.keepAlive(true, "rendering")
    idle()
    val started = shadowOf(app).nextStartedService
    assertEquals(KeepAliveService::class.java.name, started.component!!.className)
    // Builds the service from the intent that was actually started, then runs onStartCommand so
    // that it goes to the foreground.
    val svc = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1)
    val n = shadowOf(svc.get()).lastForegroundNotification
    assertEquals("rendering", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    val tasks = HeadlessJsTaskContext.getInstance(rc)
    // Task ids in the HeadlessJsTaskContext stub count up from 1, so only task 1 running shows
    // that the second keepAlive call started nothing.
    assertTrue(tasks.isTaskRunning(1))
    assertFalse(tasks.isTaskRunning(2))
    ff.notifyProgress("50%")
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // notifyProgress replaces the text of the notification posted under KeepAliveService.ID.
    assertEquals("50%", shadowOf(nm).getNotification(KeepAliveService.ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    ff.keepAlive(false, "")
    idle()
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // The wake lock and the task are released only when the service is destroyed, not when it is
    // merely stopped.
    svc.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertFalse(tasks.isTaskRunning(1))
  }
}
