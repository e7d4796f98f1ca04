/*
 * Receives Firebase Cloud Messaging events. A new registration token is saved under FCM_TOKEN in
 * the USER_INFO preferences and uploaded with the stored auth token as a Bearer header. If the
 * upload fails, the saved copy is removed. Each incoming data message becomes a service intent
 * carrying its action and payload, started in every package listed in its target field.
 */
package com.evnoza.testapplock.Services

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import com.evnoza.testapplock.Helpers.Globals
import com.evnoza.testapplock.Models.TokenBody
import com.evnoza.testapplock.Network.APIClient
import com.evnoza.testapplock.Network.IRevosuite
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class AppFirebaseMessagingService : FirebaseMessagingService(){

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // commit writes synchronously, so the token is on disk before the upload begins.
        getSharedPreferences(Globals.USER_INFO, Context.MODE_PRIVATE).edit().putString(Globals.FCM_TOKEN, token).commit()

        val client = APIClient.getRevosuiteClient(this).create(IRevosuite::class.java)

        // If no auth token is stored, the header becomes the bare Bearer prefix.
        client.putFCMToken(
            TokenBody(token),
            "${Globals.BEARER}${getSharedPreferences(Globals.USER_INFO, Context.MODE_PRIVATE).getString(Globals.AUTH_TOKEN, "")}"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {
                // Not uploaded: drop the stored token, so that the next login sends it again.
                getSharedPreferences(Globals.USER_INFO, Context.MODE_PRIVATE).edit().remove(Globals.FCM_TOKEN).commit()
            })
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // the FCM notification is passed only to the corresponding platform
        val targetPackages = data["target"]?.split("'")
        // target holds package names separated by single quotes, so "a'b" yields two intents, and
        // a message without target starts nothing.
        targetPackages?.forEach {
            val intent = Intent()
            intent.action = data["action"]
            // A missing payload is sent as the text "null", because string interpolation renders
            // it that way.
            intent.putExtra("payload", "${data["payload"]}")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

            // The two known targets get an explicit component; any other target gets the action within
            // its package, as a service intent must be explicit.
            if (it == "com.evnoza.revo.rdc") {
                intent.component = ComponentName(
                    it,
                    "com.evnoza.revosuite.rdc.shared.background.notifications.PushNotificationHandlerService"
                )
                intent.`package` = "com.evnoza.revosuite.rdc"
            } else if (it == "com.evnoza.revosuite.macs") {
                intent.component = ComponentName(
                    it,
                    "com.evnoza.revosuite.macs.shared.background.notifications.PushNotificationHandlerService"
                )
                intent.`package` = "com.evnoza.revosuite.macs"
            } else {
                intent.`package` = it
            }

            // From Android O a service started from the background needs startForegroundService,
            // while older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent)
            else
                startService(intent)
        }

    }

}
