/*
 * Tests of push messages, token upload and device login against MockWebServer. setUp routes
 * APIClient to the server and makes RxJava's io work run on the calling thread, so requests happen
 * during the call under test. tearDown undoes both. The tests then check three things: a message
 * forwarded to its targets, a new token stored and sent, and the login that needs a device token
 * from the content provider and is retried after a failure.
 */
package com.evnoza.testapplock

import android.content.ComponentName
import android.os.Looper
import com.evnoza.testapplock.Services.AppFirebaseMessagingService
import com.evnoza.testapplock.managers.PushNotificationManager
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var server: MockWebServer
    /**
     * The preferences file where AUTH_TOKEN, REFRESH_TOKEN and FCM_TOKEN are expected.
     */
    private val userInfo get() = app.getSharedPreferences("USER_INFO", 0)

    @Before
    fun setUp() {
        // With the trampoline scheduler, io work runs on the subscribing thread instead of a pool.
        // tearDown resets this so later tests get real schedulers again.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = backend()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.shutdown()
    }

    private fun assertTokenPut(token: String, bearer: String) {
        // Waits up to five seconds for the next recorded request. A null result fails through the
        // !!.
        val put = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /api/v2/profiles/me/update_kontrol_notification_token HTTP/1.1", put.requestLine)
        assertEquals("""{"notification_token":"$token"}""", put.body.readUtf8())
        assertEquals("Bearer $bearer", put.getHeader("Authorization"))
    }

    @Test
    fun messageIsForwardedToEachKnownTarget() {
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        // The target field lists packages separated by apostrophes; here there are three.
        service.onMessageReceived(RemoteMessage(mapOf("target" to "com.evnoza.revo.rdc'com.evnoza.revosuite.macs'com.example.other",
            "action" to "com.evnoza.PUSH", "payload" to "{\"id\":7}")))
        // The two known packages must get explicit components naming their handler services,
        // started in the order they were listed.
        val expected = listOf(
            ComponentName("com.evnoza.revo.rdc", "com.evnoza.revosuite.rdc.shared.background.notifications.PushNotificationHandlerService"),
            ComponentName("com.evnoza.revosuite.macs", "com.evnoza.revosuite.macs.shared.background.notifications.PushNotificationHandlerService"))
        for (component in expected) {
            val intent = shadowOf(app).nextStartedService
            assertEquals(component, intent.component)
            assertEquals("com.evnoza.PUSH", intent.action)
            assertEquals("{\"id\":7}", intent.getStringExtra("payload"))
        }
        // The unknown package gets a package-scoped intent with the same action.
        val other = shadowOf(app).nextStartedService
        assertEquals("com.example.other", other.`package`)
        assertEquals("com.evnoza.PUSH", other.action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun messageWithoutTargetIsDropped() {
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        // A message with no target must start nothing.
        service.onMessageReceived(RemoteMessage(mapOf("action" to "com.evnoza.PUSH", "payload" to "x")))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun newTokenIsStoredAndSent() {
        // An empty 200 response answers the token PUT.
        server.enqueue(MockResponse())
        userInfo.edit().putString("AUTH_TOKEN", "auth-1").commit()
        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get().onNewToken("fcm-1")
        // The new token must be stored, and then sent with the stored auth token as the bearer.
        assertEquals("fcm-1", userInfo.getString("FCM_TOKEN", null))
        assertTokenPut("fcm-1", "auth-1")
    }

    @Test
    fun deviceLogsInAndSendsItsToken() {
        installRevo("device-1")
        // Responses are served in queue order: the first login fails, the retry succeeds, and the
        // third response answers the token PUT.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"auth_token": "auth-2", "refresh_token": "refresh-2"}"""))
        server.enqueue(MockResponse())
        PushNotificationManager(app).tryAutomaticAuthentication()
        idle()
        // Right after the call, only the failed first login has reached the server.
        assertEquals(1, server.requestCount)
        // The failed login is tried again a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        idle()
        for (attempt in 1..2) {
            val login = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("POST /api/v1/authentications/device_token HTTP/1.1", login.requestLine)
            assertEquals("""{"device_token":"device-1"}""", login.body.readUtf8())
        }
        assertEquals("auth-2", userInfo.getString("AUTH_TOKEN", null))
        assertEquals("refresh-2", userInfo.getString("REFRESH_TOKEN", null))
        // The test never chose this token, so it reads back the stored one and expects it in the
        // PUT.
        val fcmToken = userInfo.getString("FCM_TOKEN", null)!!
        assertTokenPut(fcmToken, "auth-2")
    }

    @Test
    fun failedTokenUploadKeepsNoToken() {
        // This upload fails and no auth token is set, so FCM_TOKEN must stay unset.
        server.enqueue(MockResponse().setResponseCode(500))
        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get().onNewToken("fcm-1")
        idle()
        assertNull(userInfo.getString("FCM_TOKEN", null))

        installRevo("device-1")
        // This time the login succeeds and the token PUT that follows fails.
        server.enqueue(MockResponse().setBody("""{"auth_token": "auth-2", "refresh_token": "refresh-2"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        PushNotificationManager(app).tryAutomaticAuthentication()
        idle()
        idle()
        // Three requests in total: the first failed PUT, the login, and the second failed PUT. No
        // token is stored after either failure.
        assertEquals(3, server.requestCount)
        assertNull(userInfo.getString("FCM_TOKEN", null))
    }

    @Test
    fun loginIsSkippedWithoutDeviceTokenOrWithBothTokens() {
        // Without installRevo there is no device token, so this call must send nothing.
        PushNotificationManager(app).tryAutomaticAuthentication()
        installRevo("device-1")
        // With both tokens already stored, the second call must skip the login too.
        userInfo.edit().putString("AUTH_TOKEN", "auth").putString("FCM_TOKEN", "fcm").commit()
        PushNotificationManager(app).tryAutomaticAuthentication()
        idle()
        assertEquals(0, server.requestCount)
    }
}
