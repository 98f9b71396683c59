/*
 * Turns incoming push messages that carry a notification payload into a system notification that
 * opens MainActivity. onMessageReceived moves the work to a background coroutine because
 * showNotification blocks while Glide downloads the optional image. Any exception there is logged
 * and no notification is shown. The channel is created before each post, and every notification
 * uses the same id, so a new one replaces the one before.
 */
package com.brirenex.app.wallpaper.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brirenex.app.wallpaper.activity.MainActivity
import com.brirenex.app.wallpaper.kimetsu.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private fun showNotification(context: Context, notificationData: RemoteMessage.Notification) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this intent be sent only once. FLAG_IMMUTABLE stops the receiver from
        // filling in the wrapped intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        // submit().get() blocks until the image is loaded. A failed load throws, so the whole
        // notification is dropped instead of being shown without the picture.
        val img: Bitmap? = if (notificationData.imageUrl != null) {
            Glide.with(context).asBitmap()
                .load(notificationData.imageUrl)
                .submit()
                .get()
        } else {
            null
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channelId = "com.brirenex.app.wallpaper.kimetsu.FCM"
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
        with(notificationBuilder) {
            setSmallIcon(R.mipmap.ic_launcher_round)
            setContentTitle(notificationData.title)
            setContentText(notificationData.body)
            setAutoCancel(true)
            setSound(defaultSoundUri)
            setContentIntent(pendingIntent)
            // The big-picture style is applied only when an image was loaded; otherwise only the
            // title and body are shown.
            if (img != null) {
                setStyle(with(NotificationCompat.BigPictureStyle()) {
                    bigPicture(img)
                    bigLargeIcon(img)
                    setBigContentTitle(notificationData.title)
                    setSummaryText(notificationData.body)
                })
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "FCM channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating a channel that already exists does not reset its settings, so repeating
            // this on each message only refreshes its name.
            notificationManager.createNotificationChannel(channel)
        }

        // The id 5000 is fixed, so each new message replaces the notification still shown from the
        // last one.
        notificationManager.notify(5000, notificationBuilder.build())
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages with no notification payload, such as data-only messages, are ignored.
        val notification = message.notification ?: return
        GlobalScope.launch(Dispatchers.Default) {
            try {
                showNotification(
                    this@MyFirebaseMessagingService,
                    notification
                )
            } catch (e: Exception) {
                val className: String? = Thread.currentThread().stackTrace[2].className
                Log.e("WALL_kimetsu9#${className?.let { it.substring(it.lastIndexOf(".") + 1) }}", "onMessageReceived", e)
                e.printStackTrace()
            }
        }
    }

    override fun onNewToken(token: String) {
    }
}
