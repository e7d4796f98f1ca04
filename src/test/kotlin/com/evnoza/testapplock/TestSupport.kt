package com.evnoza.testapplock

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.os.Looper
import com.evnoza.revo.RevoAuthProvider
import com.evnoza.testapplock.Network.APIClient
import com.evnoza.testapplock.managers.RevoContentProviderManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Lets [ms] milliseconds pass on the main looper, one at a time, running what falls due. */
fun idle(ms: Int = 1) = repeat(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)) }

private var eventCount = 0

/**
 * The system's part: the user brings [pkg]'s activity [cls] to the front. The listener asks for
 * the events before the wall clock's present, so each is stamped a second back, in order.
 */
fun resume(pkg: String, cls: String = "$pkg.MainActivity") {
    shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setTimeStamp(System.currentTimeMillis() - 1000 + ++eventCount).build()
    )
    idle(10)
}

/** Starts MockWebServer as the backend: APIClient's client sends every request there. */
fun backend(): MockWebServer {
    val server = MockWebServer()
    server.start()
    APIClient.okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url().newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    return server
}

/** The Revo app, installed with [token] as its device token. */
fun installRevo(token: String) {
    Robolectric.setupContentProvider(RevoAuthProvider::class.java, RevoContentProviderManager.AUTH_URI.authority)
        .insert(RevoContentProviderManager.AUTH_URI, ContentValues().apply { put("device_token", token) })
}
