/*
 * Watches which app is in the foreground and blocks apps listed in the shared blackListedApps map,
 * either by opening LockScreenActivity or by sending the user home with a toast, and turns off the
 * Wi-Fi hotspot whenever it is on or turning on. onStartCommand loads the bundled default map the
 * first time, then startListening picks a polling loop on the handler that reposts itself every 10
 * ms. A start with password_correct=true sets settingsAccessApproved and the app's
 * tempAccessApproved flag, then polls until the user leaves that app, when both are cleared. While
 * the flag is set, the already scheduled blocking loop keeps running but skips the app checks.
 */
package com.evnoza.testapplock.Services

import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.widget.Toast
import com.evnoza.testapplock.Activities.LockScreenActivity
import com.evnoza.testapplock.Firebase.FirebaseRemoteConfigManager
import com.evnoza.testapplock.Helpers.NotificationHelper
import com.evnoza.testapplock.R
import com.evnoza.testapplock.blackListedApps
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

class ForegroundApplicationListener: Service() {

    /**
     * Set while a password-approved app is in use; only listenWhenUserLeavesApprovedApp clears it,
     * and while it is true the hotspot is still watched.
     */
    private var settingsAccessApproved = false

    private val WIFI_SETTINGS_ACTIVITY = "com.android.settings.Settings\$WifiSettingsActivity"
    private val KEYBOARD_SETTINGS_ACTIVITY = "com.google.android.apps.inputmethod.latin.preference.SettingsActivity"
    private val SUB_SETTINGS_ACTIVITY = "com.android.settings.SubSettings"
    private val LOCALE_SETTINGS_ACTIVITY = "com.android.settings.Settings\$LocalePickerActivity"
    private val MANAGE_PERMISSIONS_ACTIVITY = "com.android.packageinstaller.permission.ui.ManagePermissionsActivity"
    private val GRANT_PERMISSIONS_ACTIVITY = "com.android.packageinstaller.permission.ui.GrantPermissionsActivity"

    /**
     * Compared against the value returned by WifiManager's getWifiApState.
     */
    private val AP_STATE_ENABLING = 12
    private val AP_STATE_ENABLED = 13

    /**
     * A single Toast, created on first use, so show and the delayed cancel act on the same toast.
     */
    private val toast by lazy {  Toast.makeText(this, "You Are Not Permitted To Do This Action", Toast.LENGTH_LONG) }

    private val handler by lazy {  Handler() }

    // The one polling loop; each start of the service replaces its pending poll instead of adding a loop.
    private val fgaAndHotspotListener = Runnable { listenForFGAAndHotspot() }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 2002 is the same one UpdateCheckService uses.
            startForeground(
                2002, NotificationHelper(this).getNotification()
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null means no list is loaded yet, so the default JSON is parsed and a remote config
        // fetch is started; later starts keep the current map.
        if (blackListedApps == null) {
            blackListedApps = jacksonObjectMapper().readValue(getString(R.string.defaultLockedAppsJson))

            val fbRemoteConfigManager = FirebaseRemoteConfigManager(this)
            fbRemoteConfigManager.fetchParameters(this)
        }
        startListening(intent)
        // START_STICKY lets the system recreate the service with a null intent, which
        // startListening sends to the blocking loop.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Only password_correct=true grants access; a false value, a missing extra or a null intent
     * all run the blocking loop.
     */
    private fun startListening(intent: Intent?) {
        if (intent != null) {
            if (intent.hasExtra("password_correct")) {
                val pwCorrect = intent.getBooleanExtra("password_correct", false)
                val approvedPkgName = intent.getStringExtra("approved_package_name")
                if (pwCorrect) {
                    settingsAccessApproved = true
                    // The approved package must be a key of blackListedApps, or the !! throws.
                    blackListedApps!![approvedPkgName]!!.tempAccessApproved = true

                    approvedPkgName?.let {
                        listenWhenUserLeavesApprovedApp(it)
                    }
                } else {
                    listenForFGAAndHotspot()
                }
            } else {
                listenForFGAAndHotspot()
            }
        } else {
            listenForFGAAndHotspot()
        }
    }

    /**
     * Polls every 10 ms while the foreground package is the approved one, this app or the package
     * installer; the first other package ends approval and stops this loop, while a null package
     * (no resume event in the last 10 seconds) keeps it polling.
     */
    private fun listenWhenUserLeavesApprovedApp(approvedPackageName: String) {

        val fgPkgName = getForegroundPackageNameAndActivityName().first
        if (fgPkgName != null && fgPkgName != approvedPackageName
            && fgPkgName != "com.evnoza.testapplock"
            && fgPkgName != "com.android.packageinstaller") {
            settingsAccessApproved = false
            blackListedApps!![approvedPackageName]!!.tempAccessApproved = false
            return
        }
        handler.postDelayed({ listenWhenUserLeavesApprovedApp(approvedPackageName) }, 10)
    }

    /**
     * One pass of the blocking loop, for example a listed package whose foreground activity is
     * WifiSettingsActivity is left alone, while its other activities are blocked unless
     * tempAccessApproved is set.
     */
    private fun listenForFGAAndHotspot() {
        val (fgPkgName, fgActivityName) = getForegroundPackageNameAndActivityName()

        if (fgPkgName != null && !settingsAccessApproved) {
            if (isAppBlackListed(fgPkgName, fgActivityName!!)) {
                if (!blackListedApps!![fgPkgName]!!.tempAccessApproved) {
                    // launchLockScreen chooses between the lock screen, which can approve the app,
                    // and a forced return home with the toast.
                    if (blackListedApps!![fgPkgName]!!.launchLockScreen) showLockScreen(fgPkgName) else {
                        toast.show()
                        showHomeScreen()
                    }
                }
            }
        }
        if (isHotspotEnabledOrEnabling()) {
            toast.show()
            disableHotspot()
        }
        // Removing the pending post first keeps one loop even when several starts call this method
        // directly.
        handler.removeCallbacks(fgaAndHotspotListener)
        handler.postDelayed(fgaAndHotspotListener, 10)
    }

    /**
     * True when some entry's packageName equals the foreground package and the activity is none of
     * the six exempted settings, keyboard and permission screens; the match uses each value's
     * packageName, not the map key.
     */
    private fun isAppBlackListed(
        packageName: String,
        fgActivityName: String
    ): Boolean {
        var isLocked = false
        for (blackListedApp in blackListedApps!!.entries) {
            if (packageName == blackListedApp.value.packageName) {
                // False if opened activity is locale, sub settings, and keyboard settings
                if (fgActivityName != LOCALE_SETTINGS_ACTIVITY && fgActivityName != SUB_SETTINGS_ACTIVITY
                    && fgActivityName != KEYBOARD_SETTINGS_ACTIVITY) {
                    // False if opened activity is wifi activity or any permissions related activities
                    if (fgActivityName != WIFI_SETTINGS_ACTIVITY && fgActivityName != MANAGE_PERMISSIONS_ACTIVITY
                        && fgActivityName != GRANT_PERMISSIONS_ACTIVITY) {
                        isLocked = true
                        break
                    }
                }
            }
        }
        return isLocked
    }

    private fun getForegroundPackageNameAndActivityName(): Pair<String?, String?> {
        var currentActivity: String? = null
        var currentPkgName: String? = null
        val usageStatsManager = getSystemService(UsageStatsManager::class.java)
        val currentTime = System.currentTimeMillis()
        // Ask for events occurred in the 10 seconds before this moment.
        val usageEvents = usageStatsManager.queryEvents(currentTime - 10000, currentTime)
        while (usageEvents.hasNextEvent()) {
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                currentPkgName = event.packageName
                currentActivity = event.className
            }
        }
        return Pair(currentPkgName, currentActivity)
    }

    private fun isHotspotEnabledOrEnabling(): Boolean {
        val wifiManager = getSystemService(WifiManager::class.java)
        // getWifiApState is reached by reflection, and getDeclaredMethod throws if WifiManager has
        // no such method.
        val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
        val apState = method.invoke(wifiManager) as Int?
        return apState == AP_STATE_ENABLED || apState == AP_STATE_ENABLING
    }

    private fun disableHotspot() {
        val wifiManager = getSystemService(WifiManager::class.java)
        val setWifiApEnabled = wifiManager.javaClass.getDeclaredMethod(
            "setWifiApEnabled",
            WifiConfiguration::class.java, Boolean::class.javaPrimitiveType
        )
        // A null configuration with false asks the access point to turn off.
        setWifiApEnabled.invoke(wifiManager, null, false)
    }

    private fun showLockScreen(approvedPkgName: String?) {
        val intent = Intent(
            this,
            LockScreenActivity::class.java
        )
        // NEW_TASK lets the activity start from a service context, and the extra names the package
        // the password would unlock.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("approved_package_name", approvedPkgName)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // for each package.
        pendingIntent.send(this, 0, intent)
    }

    private fun showHomeScreen() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        // Clearing the task with NEW_TASK brings up the home screen, and the toast is cancelled
        // after one second instead of running its full long duration.
        startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(startMain)
        handler.postDelayed({
            toast.cancel()
        }, 1000L)
    }

    private fun initChannels(context: Context) {
    }
}
