/*
 * Pulls remote configuration and turns it into local lock state. fetchParameters starts a fetch
 * and activates the fetched values only if the fetch succeeds. Either way, it then reads two
 * string keys. Jackson parses the first into the shared restricted-app map. The second is stored
 * in the private preferences file that the lock screen reads its password from.
 */
package com.evnoza.testapplock.Firebase

import android.content.Context

import com.evnoza.testapplock.R
import com.evnoza.testapplock.Services.ForegroundApplicationListener
import com.evnoza.testapplock.DataClasses.BlackListedApplication
import com.evnoza.testapplock.blackListedApps
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class FirebaseRemoteConfigManager(private val context: Context) {
    fun fetchParameters(foregroundApplicationListener: ForegroundApplicationListener) {

        val firebaseRemoteConfig = getFirebaseRemoteConfigInstance()

        // The explicit 0-second expiration takes precedence over the 3600-second minimum interval
        // in the settings, so values come from the backend rather than from the local cache.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {

                // Fetched values are read once their activation completes.
                val activation = if (task.isSuccessful) firebaseRemoteConfig.activate() else Tasks.forResult(false)
                // After a failed fetch the already-completed task still runs this block, which
                // then reads previously activated values or the XML defaults.
                activation.addOnCompleteListener {
                    val rawBlackListedApps = firebaseRemoteConfig.getString("restricted_apps")
                    val lockPassword = firebaseRemoteConfig.getString("lock_password")

                    // Replaces the global map as a whole; if the JSON can't be parsed, readValue
                    // throws here, before the password is written.
                    blackListedApps = jacksonObjectMapper()
                        .readValue<HashMap<String, BlackListedApplication>>(rawBlackListedApps)

                    writeLockPasswordToSharedPreferences(lockPassword)
                }
            }
        })

    }

    private fun getFirebaseRemoteConfigInstance(): FirebaseRemoteConfig {
        // Defaults from the XML resource answer getString for any key the server doesn't supply.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.default_key_map)

        return firebaseRemoteConfig
    }

    private fun writeLockPasswordToSharedPreferences(lockPassword: String) {
        val sharedPrefs = context.getSharedPreferences("restricted_apps", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the file and key that the lock screen reads hold the
        // new password before this listener returns.
        sharedPrefs.edit().putString("lock_password", lockPassword).commit()
    }
}
