/*
 * Runs as a foreground service that shows an ongoing, low-importance notification and holds a
 * partial CPU wake lock, so work keeps going with the screen off. Each start command posts the
 * notification again through startForeground and picks a service type by API level. The wake lock
 * is acquired only once, and onDestroy releases it. The companion builds the notification and lets
 * callers change its text by posting again under the same ID.
 */
package com.beltara.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Foreground KeepAlive.
 * This service holds a notification + PARTIAL_WAKE_LOCK so the render job keeps running
 * while the screen is off.
 */
class KeepAliveService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Stays non-null from the first start until onDestroy, so repeated start commands reuse one lock
   * instead of stacking acquisitions.
   */
  private var wake: PowerManager.WakeLock? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The "text" extra sets the notification body; a null intent or a missing extra falls back to
    // the default label.
    val title = intent?.getStringExtra("text") ?: "กำลังทำคลิป…"
    val notification = build(this, title)
    // API 35+ → mediaProcessing · 29..34 → dataSync · <29 → no type
    if (Build.VERSION.SDK_INT >= 35) {
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)
    } else if (Build.VERSION.SDK_INT >= 29) {
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(ID, notification)
    }

    // CPU wake lock — keeps work running with screen off.
    // Max 6h hard-cap so a stuck job can never spin forever.
    if (wake == null) {
      val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beltara:render").apply {
        // 6*60*60*1000 = 21,600,000 ms, after which the system drops the lock even if onDestroy
        // never runs.
        acquire(6 * 60 * 60 * 1000L)
      }
    }
    // START_NOT_STICKY: not recreated by the system after being killed
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Any exception from release is ignored, so destruction always clears the field and reaches
    // super.onDestroy.
    try { wake?.release() } catch (e: Exception) {}
    wake = null
    super.onDestroy()
  }

  companion object {
    const val CH = "render"
    const val ID = 4720

    fun build(ctx: Context, text: String): Notification {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel is created only on API 26+ and only when it is absent, so repeated builds
      // never recreate it.
      if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
        // IMPORTANCE_LOW = no sound/peek
        nm.createNotificationChannel(NotificationChannel(CH, "กำลังทำคลิป", NotificationManager.IMPORTANCE_LOW))
      }
      // tap notification → bring back the app
      val openApp = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CH)
                    else @Suppress("DEPRECATION") Notification.Builder(ctx)
      return builder
        .setContentTitle("Ai TadTor")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setOngoing(true)
        .setContentIntent(openApp)
        .build()
    }

    /**
     * Posting again with the same ID replaces the running notification's text in place, and
     * failures are swallowed so updates never throw to the caller.
     */
    fun update(ctx: Context, text: String) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      try { nm.notify(ID, build(ctx, text)) } catch (e: Exception) {}
    }
  }
}
