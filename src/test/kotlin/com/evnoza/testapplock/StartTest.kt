/*
 * Launches MainActivity with a device token installed and MockWebServer as the backend. It checks
 * that the listener and then the update service are started, that the listener posts its
 * foreground notification on the expected channel, and that the device login reaches the server.
 */
package com.evnoza.testapplock

import com.evnoza.testapplock.Activities.MainActivity
import com.evnoza.testapplock.Services.ForegroundApplicationListener
import com.evnoza.testapplock.Services.UpdateCheckService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsServicesAndLogsIn() {
        installRevo("device-1")
        val server = backend()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val shadowApp = shadowOf(app)
        val listener = shadowApp.nextStartedService
        assertEquals(ForegroundApplicationListener::class.java.name, listener.component!!.className)
        assertEquals(UpdateCheckService::class.java.name, shadowApp.nextStartedService.component!!.className)

        // Building the listener from the recorded intent is what lets the test read the
        // notification it passed to startForeground.
        val service = Robolectric.buildService(ForegroundApplicationListener::class.java, listener).create().get()
        assertEquals("revo_kontrol_services", shadowOf(service).lastForegroundNotification.channelId)
        // Waits up to ten seconds for the login request; a null result fails through the !!.
        assertEquals("/api/v1/authentications/device_token", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        server.shutdown()
    }
}
