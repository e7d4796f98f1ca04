/*
 * Fetches Firebase Remote Config, replaces the shared blackListedApps map with the restricted_apps
 * JSON, and stores lock_password and fetch_period in the restricted_apps shared preferences. Each
 * intent starts one fetch; on success the values are activated before reading, and on failure the
 * previously active or default_key_map values are read. On O and later it runs in the foreground
 * under the same notification id as ForegroundApplicationListener.
 */
package com.evnoza.testapplock.Services

import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.util.Log
import com.evnoza.testapplock.Helpers.NotificationHelper
import com.evnoza.testapplock.R
import com.evnoza.testapplock.blackListedApps
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class UpdateCheckService : IntentService("UpdateCheckService") {

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(
                2002, NotificationHelper(this).getNotification()
            )
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.d("UpdateService", "Arrived To Service")

        val mFirebaseRemoteConfig = getFirebaseRemoteConfigInstance()
        // fetch(0) fetches regardless of how recent the cached values are, and the listeners run
        // after onHandleIntent has returned.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(
            OnCompleteListener { task -> //@0 if you want params to be effective immediately.

                // After config data is successfully fetched, it must be activated before newly fetched
                // values are returned, so they are read once the activation completes.
                val activation = if (task.isSuccessful) mFirebaseRemoteConfig.activate() else Tasks.forResult(false)
                // Runs whether or not activation happened, so a failed fetch still applies the
                // active or default values.
                activation.addOnCompleteListener {
                    val restrictedAppsJson: String = mFirebaseRemoteConfig.getString("restricted_apps")
                    val lockPassword: String = mFirebaseRemoteConfig.getString("lock_password")

                    // getLong gives a non-null Long, so the fetch_period write below always
                    // happens.
                    val fetchPeriod: Long? = mFirebaseRemoteConfig.getLong("fetch_period")
                    // Jackson throws here if restricted_apps is not valid JSON for the map type.
                    blackListedApps = jacksonObjectMapper().readValue(restrictedAppsJson)
                    writeLockPasswordToSharedPreferences(lockPassword, fetchPeriod)
                }
            }
        )
    }

    private fun getFirebaseRemoteConfigInstance(): FirebaseRemoteConfig {
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600) // Let there be 1 hour
            .build()
        val firebaseRemoteConfigInstance = FirebaseRemoteConfig.getInstance()
        // The settings and defaults calls are started, not awaited, before the fetch begins.
        firebaseRemoteConfigInstance.setConfigSettingsAsync(remoteConfigSettings)

        // Set the default parameter values by xml file in this binding
        firebaseRemoteConfigInstance.setDefaultsAsync(R.xml.default_key_map)
        return firebaseRemoteConfigInstance
    }

    private fun writeLockPasswordToSharedPreferences(lockPassword: String, fetchPeriod: Long?) {
        val sharedPreferences = getSharedPreferences("restricted_apps", MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()
        // Each commit writes synchronously, so the password and fetch_period are saved in two
        // separate writes.
        sharedPreferencesEditor.putString("lock_password", lockPassword).commit()
        fetchPeriod?.let { sharedPreferencesEditor.putLong("fetch_period", fetchPeriod).commit() }

    }

}
