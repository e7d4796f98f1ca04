// Stand-in for Firebase Cloud Messaging's service (Google Play services can't be had here). On a
// device the system calls onNewToken and onMessageReceived; here a test plays that part.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}
