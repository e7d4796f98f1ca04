/*
 * Robolectric tests of the lock flow. Resumed-activity events go in through UsageStatsManager, and
 * ForegroundApplicationListener must answer in one of three ways: open LockScreenActivity for a
 * restricted package, send a blocked package home with a toast, or do nothing. LockScreenActivity
 * checks the password, goes home on failure or cancel, and reports back by starting the listener
 * with an intent. The tests also cover switching off the hotspot and the lock screen's keyboard
 * shift. Before each test, the global list and the published config are reset.
 */
package com.evnoza.testapplock

import android.content.Context
import android.content.Intent
import android.net.wifi.IWifiManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.evnoza.testapplock.Activities.LockScreenActivity
import com.evnoza.testapplock.Services.ForegroundApplicationListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LockTest {

    /**
     * Each read removes the next started activity from the shadow application's queue, so two
     * reads return two different intents; it is null once the queue is empty.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    /**
     * Clearing blackListedApps makes the listener load the list again. Publishing nothing leaves
     * the defaults in force, which RemoteConfigTest checks are com.android.settings and
     * com.android.vending.
     */
    @Before
    fun reset() {
        blackListedApps = null
        FirebaseRemoteConfig.publish(emptyMap())
    }

    /**
     * Creates the service, then calls startCommand with flags 0 and start id 1.
     */
    private fun startListener(): ServiceController<ForegroundApplicationListener> =
        Robolectric.buildService(ForegroundApplicationListener::class.java).create().startCommand(0, 1)

    /**
     * The stored password is always "secret", and it is saved before the activity is built so the
     * activity can read it. The argument is only typed into the field; nothing is submitted.
     */
    private fun lockScreen(password: String): LockScreenActivity {
        app.getSharedPreferences("restricted_apps", 0).edit().putString("lock_password", "secret").commit()
        val intent = Intent(app, LockScreenActivity::class.java).putExtra("approved_package_name", "com.android.settings")
        val activity = Robolectric.buildActivity(LockScreenActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.passwordET).setText(password)
        return activity
    }

    /**
     * A launch of the home screen carries CATEGORY_HOME.
     */
    private fun assertHome(intent: Intent) = assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))

    @Test
    fun restrictedAppOpensLockScreen() {
        // Delivers a second start, with id 2, to the same running service.
        startListener().startCommand(0, 2)
        resume("com.android.settings", "com.android.settings.Settings")
        // Read once into a local, because each read of started removes the intent from the queue.
        val intent = started
        assertEquals(LockScreenActivity::class.java.name, intent.component!!.className)
        assertEquals("com.android.settings", intent.getStringExtra("approved_package_name"))
        // A second start keeps one polling loop: one poll, one lock screen.
        assertNull(started)
    }

    @Test
    fun appWithoutLockScreenIsBlocked() {
        startListener()
        // com.android.vending is in the default list, but the test expects a toast and a home
        // launch rather than the lock screen.
        resume("com.android.vending")
        assertEquals("You Are Not Permitted To Do This Action", ShadowToast.getTextOfLatestToast())
        assertHome(started)
    }

    /** The device's hotspot, behind the hidden WifiManager methods that SDK 35 no longer has. */
    class HotspotWifiManager : WifiManager(app,
        ReflectionHelpers.getField<IWifiManager>(app.getSystemService(WifiManager::class.java), "mService"), Looper.getMainLooper()) {
        /**
         * It starts at 13, the value that setWifiApEnabled(true) sets, so the listener meets a
         * hotspot that looks switched on.
         */
        private var apState = 13

        override fun getWifiApState() = apState

        /**
         * Not an override. false records 11 and true records 13, and it reports success every
         * time.
         */
        fun setWifiApEnabled(config: WifiConfiguration?, enabled: Boolean): Boolean {
            apState = if (enabled) 13 else 11
            return true
        }
    }

    @Test
    fun hotspotIsSwitchedOff() {
        val hotspot = HotspotWifiManager()
        // Registers the manager as WIFI_SERVICE on the base context, so the app's getSystemService
        // lookups return it.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.WIFI_SERVICE, hotspot)
        // No activity is resumed, so the toast and the switch-off must both happen during the
        // service start.
        startListener()
        assertEquals("You Are Not Permitted To Do This Action", ShadowToast.getTextOfLatestToast())
        assertEquals(11, hotspot.wifiApState)
    }

    @Test
    fun exemptActivitiesAndOtherAppsAreLeftAlone() {
        startListener()
        // These Settings activities must pass even though com.android.settings is restricted by
        // default; com.example.notes is not on the list at all.
        for (activity in listOf("com.android.settings.Settings\$WifiSettingsActivity", "com.android.settings.SubSettings",
                "com.android.settings.Settings\$LocalePickerActivity"))
            resume("com.android.settings", activity)
        resume("com.example.notes")
        assertNull(started)
    }

    @Test
    fun rightPasswordUnlocksUntilTheUserLeaves() {
        val listener = startListener()
        // "secret" matches the stored password.
        val activity = lockScreen("secret")
        activity.findViewById<View>(R.id.confirmPasswordBtn).performClick()
        assertTrue(activity.isFinishing)
        // The lock screen's report to the listener. It must carry password_correct true and the
        // package the user was let into.
        val unlock = shadowOf(app).nextStartedService
        assertTrue(unlock.getBooleanExtra("password_correct", false))
        assertEquals("com.android.settings", unlock.getStringExtra("approved_package_name"))

        // Hands that report to the running listener as start 2, in the way the system would
        // deliver it.
        listener.withIntent(unlock).startCommand(0, 2)
        resume("com.android.settings", "com.android.settings.Settings")
        assertNull(started)
        // Moving to another app ends the approval, so returning to Settings locks again.
        resume("com.example.notes")
        resume("com.android.settings", "com.android.settings.Settings")
        assertEquals(LockScreenActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun wrongOrEmptyPasswordGoesHome() {
        // IME_ACTION_DONE must submit the password just as the confirm button does.
        lockScreen("wrong").findViewById<EditText>(R.id.passwordET).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertHome(started)
        lockScreen("").findViewById<View>(R.id.confirmPasswordBtn).performClick()
        assertHome(started)
        // The default passed is true, so a missing extra also fails. This reads the first queued
        // service start.
        assertEquals(false, shadowOf(app).nextStartedService.getBooleanExtra("password_correct", true))
    }

    @Test
    fun cancelAndBackGoHome() {
        // Cancel must go home and also start ForegroundApplicationListener.
        lockScreen("").findViewById<View>(R.id.cancelBtn).performClick()
        assertHome(started)
        assertEquals(ForegroundApplicationListener::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        lockScreen("").onBackPressed()
        assertHome(started)
    }

    @Test
    fun lockScreenIsImmersiveAndShiftsUpWithTheKeyboard() {
        val activity = lockScreen("")
        val decor = activity.window.decorView
        // Masks out the other UI flags, so only the sticky-immersive bit is compared.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        val layout = activity.findViewById<View>(R.id.lockScreenRelativeLayout)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val height = decor.height

        // The keyboard covers the lower part of the window's visible frame.
        display.setHeight(height / 2)
        // Resizing the display lays nothing out on its own. Dispatching the global layout is what
        // runs the listener that has to move the layout.
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        // Lets eight milliseconds of main-looper time pass, so work posted from that listener can
        // run.
        idle(8)
        // With half the height covered, the expected top margin is -120.
        assertEquals(-120, (layout.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        // Back at full height, the margin must return to 0.
        display.setHeight(height)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        idle(8)
        assertEquals(0, (layout.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }
}
