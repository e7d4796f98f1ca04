/*
 * Builds the minimal-priority ongoing notification shown while a service runs. getNotification
 * first picks a channel id: on Android O and later it registers a minimal-importance channel and
 * uses that id, while older versions ignore the id, so a fixed placeholder is enough.
 */
package com.evnoza.testapplock.Helpers

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color

import androidx.core.app.NotificationCompat

import com.evnoza.testapplock.R

class NotificationHelper(internal var context :Context) {

    companion object {
        internal val CHANNEL_ID = "revo_kontrol_services"
        internal val CHANNEL_NAME = "Revo Kontrol service"
    }

    public fun getNotification() :Notification {
        val channelId : String = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            createNotificationChannel()
        }else{
            "Default"
        }
        // PRIORITY_MIN matches the channel's minimal importance on versions without channels, and
        // setAutoCancel(false) keeps a tap from dismissing it.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_asset_kontrol)
            .setContentTitle("Revo Kontrol")
            .setContentText("Revo Kontrol is running")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setAutoCancel(false)
            .build()
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private fun createNotificationChannel() :String{
        // Registering an existing id again leaves settings the user changed in place, so each
        // getNotification call may safely repeat it.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN)
        channel.setLightColor(Color.BLUE)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
        val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return CHANNEL_ID
    }

}
