/*
 * Runs a foreground service whose ongoing, high-priority notification carries a title, text and
 * deep link supplied as intent extras. Tapping the notification opens the link through a view
 * intent, and fixed defaults are used when an extra is missing.
 */
package com.norronex.leyserkids.foregroundService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * ForegroundServiceクラスです
 */
class ForegroundService : Service() {

    private var title:String? = null
    private var content:String? = null
    private var deepLinkUrl:String? = null

    /**
     * Each start command overwrites the stored extras and re-posts the notification under the same
     * ID, so the latest values replace the shown ones; a null intent leaves all three fields null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.title = intent?.getStringExtra("title")
        this.content = intent?.getStringExtra("content")
        this.deepLinkUrl = intent?.getStringExtra("deepLinkUrl")
        this.createServiceNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    private fun createServiceNotification() {
        // Service用のNotificationChannelを作成
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a second channel, so this can
        // run on every start.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH))

        val notificationIntent = Intent("android.intent.action.VIEW", Uri.parse(deepLinkUrl?: "leyserkidst://busLocation"))
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE) // FLAG_IMMUTABLE

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.service_notification)
            .setOngoing(true)
            .setContentTitle(this.title?: "LeySerKids-T notification")
            .setContentText(this.content?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        // The system expects this call soon after startForegroundService, and the ID, 1 here, must
        // not be 0.
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "ForegroundServiceChannel"
        const val CHANNEL_NAME = "バス位置共有"
        const val NOTIFICATION_ID = 1
    }
}
