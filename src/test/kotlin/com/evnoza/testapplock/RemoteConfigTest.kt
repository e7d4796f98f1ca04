/*
 * Checks that the services copy the published remote config into app state. The restricted-apps
 * JSON goes into blackListedApps, and the lock password and fetch period go into the
 * restricted_apps preferences. With nothing published, the defaults must apply instead.
 */
package com.evnoza.testapplock

import android.os.Looper
import com.evnoza.testapplock.Services.ForegroundApplicationListener
import com.evnoza.testapplock.Services.UpdateCheckService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val prefs get() = app.getSharedPreferences("restricted_apps", 0)

    @Before
    fun reset() {
        // Clearing the global list means each test sees only what its own service loaded.
        blackListedApps = null
    }

    /**
     * fetch_period is published as a string, "900" unless a test passes another value.
     */
    private fun publish(fetchPeriod: String = "900") = FirebaseRemoteConfig.publish(mapOf(
        "restricted_apps" to """{"com.example.game": {"packageName": "com.example.game", "launchLockScreen": true, "tempAccessApproved": false}}""",
        "lock_password" to "4321",
        "fetch_period" to fetchPeriod))

    /** Starts the IntentService and lets its worker thread, then the main thread, finish. */
    private fun runUpdateService() {
        Robolectric.buildService(UpdateCheckService::class.java).create().startCommand(0, 1)
        // The IntentService does its work on its own looper, so every other looper is idled before
        // the main one.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        idle()
    }

    @Test
    fun listenerTakesRestrictedAppsAndPasswordFromRemoteConfig() {
        publish()
        // Starting the listener alone must load both the restricted apps and the password.
        Robolectric.buildService(ForegroundApplicationListener::class.java).create().startCommand(0, 1)
        assertEquals(setOf("com.example.game"), blackListedApps!!.keys)
        assertEquals("4321", prefs.getString("lock_password", null))
    }

    @Test
    fun updateServiceStoresTheFetchPeriod() {
        publish("60")
        runUpdateService()
        // "60" must be stored as a Long.
        assertEquals(60L, prefs.getLong("fetch_period", 0))
        assertEquals("4321", prefs.getString("lock_password", null))
        assertEquals(setOf("com.example.game"), blackListedApps!!.keys)
    }

    @Test
    fun defaultsApplyWhenNothingIsPublished() {
        FirebaseRemoteConfig.publish(emptyMap())
        runUpdateService()
        // Defaults with nothing published: 3600, "1234", and the two Android packages.
        assertEquals(3600L, prefs.getLong("fetch_period", 0))
        assertEquals("1234", prefs.getString("lock_password", null))
        assertEquals(setOf("com.android.settings", "com.android.vending"), blackListedApps!!.keys)
    }
}
