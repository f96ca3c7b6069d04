/*
 * Posts a local notification and gives each call a new integer id, so later notifications do not
 * replace earlier ones. The id counter is an in-memory AtomicInteger, seeded from
 * SharedPreferences on first use in a process and written back after every increment, so numbering
 * continues across restarts. On Android O and later a notification channel is set up before the
 * notification is built. Category, large icon, colour and tap action are applied only when they
 * are passed.
 */
package com.melvonix.sps.contractor.android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object RemoteNotificationUtils {
  const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default"

  /**
   * This runs on every notification from O onward. Creating a channel whose id already exists
   * keeps that channel's importance and user-changed settings.
   */
  private fun setupNotificationChannel(context: Context, channelID: String = DEFAULT_NOTIFICATION_CHANNEL_ID, channelName: String = "Default Channel", channelDescription: String = "Default channel for app notifications") : String {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
    channel.description = channelDescription
    channel.enableLights(true)
    channel.enableVibration(true)
    manager.createNotificationChannel(channel)
    return channelID
  }

  /**
   * Use an atomic integer to always create a unique notification ID.
   */
  private var uniqueId: AtomicInteger? = null

  fun displayNotification(context: Context, title: String, body: String, category: String? = null, pendingIntent: PendingIntent? = null, channelID: String? = null, @DrawableRes smallIconId: Int, @DrawableRes largeIconId: Int? = null, @ColorRes colorId: Int? = null) {
    /** Persist the last notification ID between sessions. */
    val sharedPreferences = context.getSharedPreferences("com.melvonix.axt.employee.android.utils.RemoteNotificationUtils", Context.MODE_PRIVATE)
    // The counter is seeded from the stored last id, or 0 when none is stored, so the first
    // notification gets id 1.
    if (uniqueId == null) uniqueId = AtomicInteger(sharedPreferences.getInt("lastUniqueId", 0))
    // For example, a stored value of 41 gives this notification id 42, and 42 is written back.
    val notificationId = uniqueId!!.incrementAndGet()
    sharedPreferences.edit().putInt("lastUniqueId", notificationId).apply()

    // On O and later the default channel is set up and its id is used. Below O the caller's
    // channel id, or the default, only goes to the builder.
    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.setupNotificationChannel(context)  else channelID ?: DEFAULT_NOTIFICATION_CHANNEL_ID
    val builder = NotificationCompat.Builder(context.applicationContext, channelId)
      .setSmallIcon(smallIconId)
      .setContentTitle(title)
      .setAutoCancel(true)
      .setContentText(body)

    if (category != null) builder.setCategory(category)
    // The drawable resource is decoded into a new bitmap on every call.
    if (largeIconId != null) builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIconId))
    if (colorId != null) builder.setColor(ContextCompat.getColor(context, colorId))
    if (pendingIntent != null) builder.setContentIntent(pendingIntent)

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(notificationId, builder.build())
  }
}
