/*
 * Starts ForegroundApplicationListener and UpdateCheckService, has PushNotificationManager try
 * automatic authentication, then finishes inside onCreate, so the activity never sets a layout of
 * its own.
 */
package com.evnoza.testapplock.Activities

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evnoza.testapplock.Services.ForegroundApplicationListener
import com.evnoza.testapplock.Services.UpdateCheckService
import com.evnoza.testapplock.managers.PushNotificationManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, ForegroundApplicationListener::class.java)
        // From API 26, startForegroundService is the call that lets the started service go to the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
        startService(Intent(this, UpdateCheckService::class.java))

        PushNotificationManager(this).tryAutomaticAuthentication()
        finish()
    }
}
