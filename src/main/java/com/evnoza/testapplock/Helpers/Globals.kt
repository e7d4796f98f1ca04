/*
 * Holds shared string constants: the USER_INFO preference file and its keys, the header name, and
 * a Bearer prefix whose trailing space lets a token follow directly.
 */
package com.evnoza.testapplock.Helpers

class Globals {
    companion object {

        const val USER_INFO = "USER_INFO"

        const val AUTH_TOKEN = "AUTH_TOKEN"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val USER_EMAIL = "USER_EMAIL"

        const val LOCK_PASSWORD = "lock_password"

        const val AUTH_HEADER = "Authorization"
        const val BEARER = "Bearer "

        const val RESTRICTED_APPS = "restricted_apps"

        const val FETCH_PERIOD = "fetch_period"

        const val FCM_TOKEN = "FCM_TOKEN"
    }
}
