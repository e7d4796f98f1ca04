// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config does not resolve here).
// It plays the Remote Config server too: it holds the values that a test publishes; fetch() takes
// them, activate() makes them active on a later turn of the main thread, as Firebase finishes its
// tasks later, and getString/getLong answer the active value, else the default from
// setDefaultsAsync, else "" or 0.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: Application) {

    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private var fetched: Map<String, String>? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Reads a defaults map: <defaultsMap><entry><key>k</key><value>v</value></entry>... */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = app.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") defaults[key!!] = parser.text
            }
        }
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        fetched = HashMap(published)
        return Tasks.forResult(null)
    }

    fun activate(): Task<Boolean> = Tasks.call(TaskExecutors.MAIN_THREAD) {
        val values = fetched ?: return@call false
        active.clear()
        active.putAll(values)
        fetched = null
        true
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        private var published: Map<String, String> = emptyMap()
        private var theInstance: FirebaseRemoteConfig? = null

        /** One instance for each application, as each app process has its own. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = ActivityThread.currentApplication()
            if (theInstance?.app !== app) theInstance = FirebaseRemoteConfig(app)
            return theInstance!!
        }

        /** The server's side: replaces the published values (a test's own call). */
        fun publish(values: Map<String, String>) {
            published = values
        }
    }
}
